package kd.isc.iscb.util.misc;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * HTTP 连接的装饰器：提交前把 Cookie 和请求头写入连接，提交后把响应中的 Set-Cookie 收回 Cookie 表，
 * 同一个装饰器用于多次请求时即可保持会话。
 */
public class HttpConnectionDecorator {

	private final Map<String, Object> cookies;
	private final Map<String, Object> headers;

	public HttpConnectionDecorator(Map<String, Object> cookies, Map<String, Object> headers) {
		this.cookies = cookies;
		this.headers = headers;
	}

	/** 提交请求前调用 */
	public void beforeSubmit(HttpURLConnection http) {
		if (headers != null) {
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				if (e.getValue() != null) {
					http.setRequestProperty(e.getKey(), String.valueOf(e.getValue()));
				}
			}
		}
		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> e : cookies.entrySet()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(e.getKey()).append('=').append(e.getValue());
			}
			http.setRequestProperty("Cookie", sb.toString());
		}
	}

	/** 收到响应后调用 */
	public void afterSubmit(HttpURLConnection http) {
		if (cookies == null) {
			return;
		}
		for (Map.Entry<String, List<String>> e : http.getHeaderFields().entrySet()) {
			if (e.getKey() == null || !"Set-Cookie".equalsIgnoreCase(e.getKey()) || e.getValue() == null) {
				continue;
			}
			for (String item : e.getValue()) {
				String pair = item.split(";", 2)[0];
				int i = pair.indexOf('=');
				if (i > 0) {
					cookies.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
				}
			}
		}
	}

	public Map<String, Object> getCookies() {
		return cookies;
	}
}
