/*
 * Performs one HTTP request with HttpURLConnection and returns the status, body text and response
 * headers as a map. call reads positional script arguments, fills in defaults and passes them to
 * access. access sends the request, reads the body through HttpDownloadFile.copyStream and always
 * disconnects. I/O failures become IllegalStateException with the URL in the message.
 */
package kd.isc.iscb.util.script.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 HttpAccess(url, method, data, charset, contentType, headers, timeout)：发送 HTTP 请求，
 * 返回 {code: 状态码, result: 响应文本, headers: 响应头}。charset 默认 UTF-8，timeout 为毫秒（默认 60000）。
 */
public class HttpAccess implements NativeFunction {

	@Override
	public String name() {
		return "HttpAccess";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String url = str(args, 0);
		if (url == null) {
			throw new IllegalArgumentException("HttpAccess 需要 url 参数。");
		}
		// The method is upper-cased, so "post" works; the default is GET.
		String method = str(args, 1) == null ? "GET" : str(args, 1).toUpperCase();
		String data = str(args, 2);
		String charset = str(args, 3) == null ? "UTF-8" : str(args, 3);
		String contentType = str(args, 4);
		// Headers are read only from a Map in position 5; any other value there is ignored.
		Map<?, ?> headers = args.length > 5 && args[5] instanceof Map ? (Map<?, ?>) args[5] : null;
		// A non-null timeout is converted with Util.toNumber and used, in milliseconds, for both
		// connecting and reading.
		int timeout = args.length > 6 && args[6] != null ? Util.toNumber(args[6]).intValue() : 60000;
		try {
			return access(url, method, data, charset, contentType, headers, timeout);
		} catch (IOException e) {
			throw new IllegalStateException("访问 " + url + " 失败：" + e.getMessage(), e);
		}
	}

	private static String str(Object[] args, int i) {
		// Null or missing positions give null, which selects the defaults above.
		return i < args.length && args[i] != null ? Util.toString(args[i]) : null;
	}

	public static Map<String, Object> access(String url, String method, String data, String charset,
			String contentType, Map<?, ?> headers, int timeout) throws IOException {
		HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
		try {
			cn.setRequestMethod(method);
			cn.setConnectTimeout(timeout);
			cn.setReadTimeout(timeout);
			if (contentType != null) {
				cn.setRequestProperty("Content-Type", contentType);
			}
			// Header entries with null values are skipped; keys and values are turned into text.
			if (headers != null) {
				for (Map.Entry<?, ?> e : headers.entrySet()) {
					if (e.getValue() != null) {
						cn.setRequestProperty(String.valueOf(e.getKey()), Util.toString(e.getValue()));
					}
				}
			}
			// A body is written only when data is given and the method is not GET; for GET, the
			// data is dropped.
			if (data != null && !"GET".equals(method)) {
				cn.setDoOutput(true);
				// The request body is encoded in the same charset used later to decode the
				// response.
				try (OutputStream out = cn.getOutputStream()) {
					out.write(data.getBytes(Charset.forName(charset)));
				}
			}
			// Reading the status code completes the request, so it must come after writing the
			// body.
			int code = cn.getResponseCode();
			// Codes of 400 and above are read from the error stream, which may be null, leaving
			// the body empty. No exception is raised for such statuses.
			InputStream in = code >= 400 ? cn.getErrorStream() : cn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				try {
					// A limit of 0 means the whole response is read without a size limit.
					HttpDownloadFile.copyStream(in, buf, 0);
				} finally {
					in.close();
				}
			}
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("code", code);
			result.put("result", new String(buf.toByteArray(), Charset.forName(charset)));
			Map<String, Object> h = new LinkedHashMap<String, Object>();
			// The status line appears under a null key and is skipped. A header with one value is
			// stored as a string; one with several values is stored as the list.
			for (Map.Entry<String, List<String>> e : cn.getHeaderFields().entrySet()) {
				if (e.getKey() != null) {
					h.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : e.getValue());
				}
			}
			result.put("headers", h);
			return result;
		} finally {
			cn.disconnect();
		}
	}
}
