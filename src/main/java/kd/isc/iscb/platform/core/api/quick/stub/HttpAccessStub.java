/*
 * Records an HttpItem built from HttpAccess-style arguments and returns a fixed, success-shaped
 * response map, so the script can continue without sending anything.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 替代 HttpAccess(url, method, data, charset, contentType, headers, timeout)：只记录请求，返回空的成功响应
 */
public class HttpAccessStub implements NativeFunction {

	@Override
	public String name() {
		return "HttpAccess";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String url = D.s(arg(args, 0));
		String method = D.s(arg(args, 1));
		String data = D.s(arg(args, 2));
		String charset = D.s(arg(args, 3));
		String contentType = D.s(arg(args, 4));
		// Insertion order is kept; the contentType argument goes in first, so an identical
		// Content-Type key in the headers argument replaces it.
		Map<String, Object> headers = new LinkedHashMap<String, Object>();
		if (contentType != null) {
			headers.put("Content-Type", contentType);
		}
		if (arg(args, 5) instanceof Map) {
			headers.putAll((Map<String, Object>) args[5]);
		}
		// The method defaults to GET and is upper-cased, the charset defaults to UTF-8, and the
		// timeout goes through D.i.
		HttpItem item = new HttpItem(url, null, headers, data, method == null ? "GET" : method.toUpperCase(),
				D.i(arg(args, 6)), charset == null ? "UTF-8" : charset);
		HttpRecorder.record(item);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// The response has code 200, body text {} and empty headers.
		result.put("code", 200);
		result.put("result", "{}");
		result.put("headers", new LinkedHashMap<String, Object>());
		return result;
	}

	static Object arg(Object[] args, int i) {
		// Missing trailing arguments read as null, so scripts may leave them out.
		return i < args.length ? args[i] : null;
	}
}
