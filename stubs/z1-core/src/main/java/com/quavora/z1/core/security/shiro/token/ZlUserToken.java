package com.quavora.z1.core.security.shiro.token;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Stand-in for the platform's com.quavora.z1.core: a sign-in by account within an org, checked
 * by openId (ctOpenId) or trusted from a single sign-on (ctSSO).
 */
public class ZlUserToken extends UsernamePasswordToken {

	private static final long serialVersionUID = 1L;

	public enum ValidateType {
		ctOpenId, ctSSO
	}

	private final ValidateType validateType;
	private String openId;

	public ZlUserToken(String orgid, String username, String password, boolean rememberMe, String host,
			ValidateType validateType, String clientType, String loginUrl) {
		super(username, password, rememberMe, host);
		this.validateType = validateType;
	}

	public ValidateType getValidateType() {
		return validateType;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
