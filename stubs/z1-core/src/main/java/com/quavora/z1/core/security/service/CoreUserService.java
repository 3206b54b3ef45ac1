package com.quavora.z1.core.security.service;

import com.quavora.z1.core.security.entity.CoreUser;
import com.quavora.z1.core.util.UtilServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's com.quavora.z1.core: system users, kept in memory.
 */
@Service
public class CoreUserService {

	private final List<CoreUser> users = new CopyOnWriteArrayList<>();

	/**
	 * The users whose properties equal every value given.
	 */
	public List<CoreUser> findList(Map<String, ?> params) throws Exception {
		List<CoreUser> list = new ArrayList<>();
		for (CoreUser user : users) {
			boolean match = true;
			for (Map.Entry<String, ?> param : params.entrySet()) {
				match &= Objects.equals(param.getValue(), PropertyUtils.getProperty(user, param.getKey()));
			}
			if (match) {
				list.add(user);
			}
		}
		return list;
	}

	public CoreUser findUserByPhone(String phone) throws Exception {
		return first(findList(Collections.singletonMap("SHOUJH", phone)));
	}

	public CoreUser findUserbyId(String rwid) throws Exception {
		return first(findList(Collections.singletonMap("RWID", rwid)));
	}

	public CoreUser getEntity(String rwid) throws Exception {
		return findUserbyId(rwid);
	}

	public CoreUser addEntity(CoreUser user) throws Exception {
		user.setRWID(UtilServiceImpl.getUUID());
		users.add(user);
		return user;
	}

	private CoreUser first(List<CoreUser> list) {
		return list.isEmpty() ? null : list.get(0);
	}
}
