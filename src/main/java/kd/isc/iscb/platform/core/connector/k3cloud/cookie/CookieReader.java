/*
 * Collects the cookies set by a login response in the decorator's cookie map and joins them into
 * one Cookie header value.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.misc.HttpConnectionDecorator;

/**
 * 读取登录响应中服务端设置的 Cookie
 */
public class CookieReader extends HttpConnectionDecorator {

	public CookieReader() {
		// The LinkedHashMap keeps cookies in the order they arrive. The second argument is null
		// here, while CookieSetter fills it.
		super(new LinkedHashMap<String, Object>(), null);
	}

	/**
	 * @return 登录后得到的 Cookie（name=value; name2=value2），可直接作为请求头 Cookie 的值
	 */
	public String getCookieVal() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : getCookies().entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			// For example, cookies a=1 and b=2 give "a=1; b=2".
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
