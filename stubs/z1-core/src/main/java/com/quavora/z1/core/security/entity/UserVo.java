package com.quavora.z1.core.security.entity;

import java.io.Serializable;

/**
 * Stand-in for the platform's com.quavora.z1.core: the signed-in user, Shiro's principal.
 */
public class UserVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String currentOrgId;

	public UserVo(CoreUser user) {
		this.id = user.getRWID();
		this.currentOrgId = user.getORGID();
	}

	public String getId() {
		return id;
	}

	public String getCurrentOrgId() {
		return currentOrgId;
	}
}
