package com.quavora.z1.core.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the platform's com.quavora.z1.core: cookies for the whole site.
 */
public class CookieUtil {

	public static void setCookie(String name, String value, HttpServletRequest request, HttpServletResponse response) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
}
