package com.quavora.z1.core.security.service;

import com.quavora.z1.core.security.entity.UserVo;
import com.quavora.z1.core.security.shiro.token.ZlUserToken;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's com.quavora.z1.core: sign-in over Apache Shiro, and the sessions
 * of signed-in users so that one user's other sessions can be ended.
 */
@Service
public class SecurityService {

	private final Map<Serializable, Session> sessions = new ConcurrentHashMap<>();

	public SecurityService(SecurityManager securityManager) {
		SecurityUtils.setSecurityManager(securityManager);
	}

	public Subject login(ZlUserToken token) {
		Subject subject = SecurityUtils.getSubject();
		subject.login(token);
		Session session = subject.getSession();
		session.setAttribute("userid", ((UserVo) subject.getPrincipal()).getId());
		sessions.put(session.getId(), session);
		return subject;
	}

	public Session getCurrentSession() {
		return SecurityUtils.getSubject().getSession();
	}

	public UserVo getCurrentUser() {
		return (UserVo) SecurityUtils.getSubject().getPrincipal();
	}

	/**
	 * Ends every other session in which that user signed in.
	 */
	public void killSessionByUserid(String userid) {
		Serializable current = getCurrentSession().getId();
		sessions.values().removeIf(session -> {
			try {
				if (current.equals(session.getId()) || !userid.equals(session.getAttribute("userid"))) {
					return false;
				}
				session.stop();
			} catch (IllegalStateException e) {
				// already ended
			}
			return true;
		});
	}
}
