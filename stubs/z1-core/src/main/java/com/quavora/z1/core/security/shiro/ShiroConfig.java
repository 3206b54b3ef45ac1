package com.quavora.z1.core.security.shiro;

import com.quavora.z1.core.security.entity.CoreUser;
import com.quavora.z1.core.security.entity.UserVo;
import com.quavora.z1.core.security.service.CoreUserService;
import com.quavora.z1.core.security.shiro.token.ZlUserToken;

import java.util.Collections;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.spring.web.config.DefaultShiroFilterChainDefinition;
import org.apache.shiro.spring.web.config.ShiroFilterChainDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the platform's com.quavora.z1.core: Shiro with every path anonymous, and a realm
 * that signs in an existing user by ZlUserToken, by its openId (ctOpenId) or as trusted (ctSSO).
 */
@Configuration
public class ShiroConfig {

	@Bean
	public ShiroFilterChainDefinition shiroFilterChainDefinition() {
		DefaultShiroFilterChainDefinition chain = new DefaultShiroFilterChainDefinition();
		chain.addPathDefinition("/**", "anon");
		return chain;
	}

	@Bean
	public Realm realm(CoreUserService coreUserService) {
		AuthenticatingRealm realm = new AuthenticatingRealm(new AllowAllCredentialsMatcher()) {
			@Override
			protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) {
				ZlUserToken token = (ZlUserToken) authcToken;
				try {
					for (CoreUser user : coreUserService.findList(Collections.singletonMap("ZHANGHM", token.getUsername()))) {
						if (ZlUserToken.ValidateType.ctSSO == token.getValidateType()
								|| user.getOPENID().equals(token.getOpenId())) {
							return new SimpleAuthenticationInfo(new UserVo(user), token.getCredentials(), getName());
						}
					}
				} catch (Exception e) {
					throw new UnknownAccountException(e);
				}
				throw new UnknownAccountException("用户不存在");
			}
		};
		realm.setAuthenticationTokenClass(ZlUserToken.class);
		return realm;
	}
}
