/*
 * Gathers request headers from the trailing arguments of a script function into an ordered map.
 */
package kd.isc.iscb.util.script.misc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP 请求头参数处理。
 */
public final class HttpHeaderUtil {
	private HttpHeaderUtil() {
	}

	/**
	 * 取脚本函数参数 args[index] 起的请求头：Map 直接合并，其余按 名称、值 成对给出
	 */
	public static Map<String, Object> copyHeaders(Object[] args, int index) {
		Map<String, Object> headers = new LinkedHashMap<String, Object>();
		for (int i = index; i < args.length; i++) {
			Object a = args[i];
			if (a instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) a).entrySet()) {
					headers.put(String.valueOf(e.getKey()), e.getValue());
				}
			} else if (a != null && i + 1 < args.length) {
				// A name takes the next argument as its value and skips it. Starting at index 1 in
				// [url, "Accept", "text/plain", map], this stores Accept and then merges the map.
				// A null, or a final name with no value after it, is dropped.
				headers.put(String.valueOf(a), args[++i]);
			}
		}
		return headers;
	}
}
