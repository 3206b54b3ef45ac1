package com.quavora.z1.core.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the platform's com.quavora.z1.core: request helpers.
 */
public class WebUtils {

	public static String getRemoteAddr(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/**
	 * "mobile" for a mobile browser, else "pc".
	 */
	public static String getClientType(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		return null != agent && agent.contains("Mobile") ? "mobile" : "pc";
	}
}
