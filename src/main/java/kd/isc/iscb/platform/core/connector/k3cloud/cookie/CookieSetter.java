/*
 * Adds a fixed Cookie request header, for example the value from CookieReader.getCookieVal, so
 * requests reuse the logged-in session.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.util.Collections;

import kd.isc.iscb.util.misc.HttpConnectionDecorator;

/**
 * 请求时带上登录得到的 Cookie，以便使用已登录的星空会话
 */
public class CookieSetter extends HttpConnectionDecorator {

	public CookieSetter(String cookieVal) {
		super(null, Collections.<String, Object>singletonMap("Cookie", cookieVal));
	}
}
