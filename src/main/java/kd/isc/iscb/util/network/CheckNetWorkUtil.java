/*
 * Runs three kinds of connectivity checks against a CheckBean: host reachability, a TCP connect,
 * and an HTTP GET. Each is reported as a CheckResult timed from the start of the call. The I/O and
 * argument errors caught here become a failed result holding the exception text. Each check closes
 * its socket or connection before returning.
 */
package kd.isc.iscb.util.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 从本服务器检查到目标的网络连通性：ping（主机可达）、telnet（端口可连接）、curl（HTTP 访问）。
 * 检查不抛异常，失败原因放在结果说明中。
 */
public final class CheckNetWorkUtil {

	private static final int MAX_BODY = 4096;

	private CheckNetWorkUtil() {
	}

	public static CheckResult ping(CheckBean bean) {
		long start = System.currentTimeMillis();
		try {
			InetAddress address = InetAddress.getByName(bean.getHost());
			// A host name that cannot be resolved throws UnknownHostException, an IOException, and
			// so becomes a failed result.
			boolean reachable = address.isReachable(bean.getTimeout());
			String msg = address.getHostAddress() + (reachable ? " 可达" : " 不可达（超时" + bean.getTimeout() + "ms）");
			return new CheckResult(reachable, msg, start);
		} catch (IOException e) {
			return new CheckResult(false, e.toString(), start);
		}
	}

	public static CheckResult telnet(CheckBean bean) {
		long start = System.currentTimeMillis();
		Socket socket = new Socket();
		try {
			// A port outside the valid range makes InetSocketAddress throw
			// IllegalArgumentException. Both that and a failed or timed-out connect become a
			// failed result.
			socket.connect(new InetSocketAddress(bean.getHost(), bean.getPort()), bean.getTimeout());
			return new CheckResult(true, bean.getHost() + ":" + bean.getPort() + " 连接成功", start);
		} catch (IOException | IllegalArgumentException e) {
			return new CheckResult(false, e.toString(), start);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// 忽略关闭失败
			}
		}
	}

	public static CheckResult curl(CheckBean bean) {
		long start = System.currentTimeMillis();
		HttpURLConnection http = null;
		try {
			// A malformed URL throws MalformedURLException. A scheme that does not give an
			// HttpURLConnection fails the cast with ClassCastException. Both are caught below.
			http = (HttpURLConnection) new URL(bean.getUrl()).openConnection();
			http.setConnectTimeout(bean.getTimeout());
			http.setReadTimeout(bean.getTimeout());
			http.setRequestMethod("GET");
			int code = http.getResponseCode();
			// Responses with a code of 400 or above carry their body on the error stream, which
			// can be null, so the body part is optional.
			InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
			StringBuilder sb = new StringBuilder();
			sb.append("HTTP ").append(code).append(' ').append(http.getResponseMessage());
			if (in != null) {
				sb.append("\r\n").append(readSome(in));
			}
			// Any status below 400 counts as success.
			return new CheckResult(code < 400, sb.toString(), start);
		} catch (IOException | IllegalArgumentException | ClassCastException e) {
			return new CheckResult(false, e.toString(), start);
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}

	private static String readSome(InputStream in) throws IOException {
		try {
			byte[] buf = new byte[MAX_BODY];
			int total = 0;
			int n;
			// Reads until the 4096-byte buffer is full or the stream ends, so longer bodies are
			// cut. A cut can split a multi-byte UTF-8 character.
			while (total < buf.length && (n = in.read(buf, total, buf.length - total)) >= 0) {
				total += n;
			}
			return new String(buf, 0, total, StandardCharsets.UTF_8);
		} finally {
			// The stream is closed even if reading fails.
			in.close();
		}
	}
}
