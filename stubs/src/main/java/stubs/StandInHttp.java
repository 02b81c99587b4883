package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 替身共用：stubs.* 下代替外部服务器的替身所用的本机 HTTP 服务（JDK 的 com.sun.net.httpserver）与 JSON 请求、应答。
 */
public final class StandInHttp {

	private StandInHttp() {
	}

	/** 在 127.0.0.1:port（0 为任选）的 path 下服务；处理中的运行时错误答 500 */
	public static HttpServer serve(int port, String path, HttpHandler handler) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(path, ex -> {
			try {
				handler.handle(ex);
			} catch (RuntimeException e) {
				reply(ex, 500, e.toString());
			} finally {
				ex.close();
			}
		});
		http.start();
		return http;
	}

	/** 请求体按 JSON 读出，空时为 null */
	public static Object body(HttpExchange ex) {
		String text = NetUtil.readText(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).trim();
		return text.isEmpty() ? null : Json.toObject(text);
	}

	/** 应答：字符串原样，其他按 JSON；HEAD 请求只答状态 */
	public static void reply(HttpExchange ex, int code, Object body) throws IOException {
		byte[] bytes = (body instanceof String ? (String) body : Json.toString(body)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : bytes.length);
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
