package com.quavora.z1.core.security.service;

/**
 * Stand-in for the platform's com.quavora.z1.core: organisations.
 */
public interface CoreOrgService {

	/**
	 * The id of the org with that code, or null.
	 */
	String getOrgId(String orgcode);
}
