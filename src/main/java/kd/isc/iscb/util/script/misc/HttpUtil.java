/*
 * Builds form-encoded text from a map and appends a query string to a URL, using UTF-8
 * percent-encoding.
 */
package kd.isc.iscb.util.script.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL 与表单编码工具。
 */
public final class HttpUtil {
	private HttpUtil() {
	}

	/**
	 * 参数编码为 application/x-www-form-urlencoded 文本（UTF-8），null 值编码为空串
	 */
	public static String xFormEncode(Map<String, ?> params) {
		StringBuilder s = new StringBuilder();
		if (params == null) {
			return "";
		}
		// Entries keep the map's iteration order, and a null map gives "". {a: "x y", b: null}
		// becomes "a=x+y&b=", since URLEncoder writes spaces as '+'.
		for (Map.Entry<String, ?> e : params.entrySet()) {
			if (s.length() > 0) {
				s.append('&');
			}
			s.append(encode(e.getKey())).append('=');
			if (e.getValue() != null) {
				s.append(encode(String.valueOf(e.getValue())));
			}
		}
		return s.toString();
	}

	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 把查询串追加到 url（按是否已有 ? 使用 ? 或 &amp;）
	 */
	public static String mergeToURL(String url, String query) {
		if (query == null || query.isEmpty()) {
			return url;
		}
		// A URL already ending in ? or & gets the query appended as is. Otherwise, "a?x=1" plus
		// "y=2" gives "a?x=1&y=2", and "a" plus "y=2" gives "a?y=2".
		if (url.endsWith("?") || url.endsWith("&")) {
			return url + query;
		}
		return url + (url.indexOf('?') >= 0 ? '&' : '?') + query;
	}
}
