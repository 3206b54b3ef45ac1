package com.quavora.z1.core.util;

import java.util.UUID;

/**
 * Stand-in for the platform's com.quavora.z1.core: random ids.
 */
public class UtilServiceImpl {

	/**
	 * 32 upper-case hex digits.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public static String getUUID16() {
		return getUUID().substring(0, 16);
	}
}
