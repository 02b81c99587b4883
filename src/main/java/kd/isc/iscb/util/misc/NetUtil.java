package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 网络工具：HTTP 访问（基于 java.net.HttpURLConnection）、本机地址和服务器标识。
 * <p>
 * 出错的 HTTP 响应（状态码 >= 400）抛出 IscBizException，消息中含状态行和响应内容。
 */
public final class NetUtil {

	/** 默认的连接和读取超时（毫秒） */
	public static final int TIMEOUT = 60 * 1000;

	/** 异步调用（长时间运行的远程操作）的读取超时（毫秒） */
	private static final int ASYNC_TIMEOUT = 30 * 60 * 1000;

	private static final ExecutorService ASYNC_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger seq = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "isc-async-http-" + seq.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	private static volatile String serverId;

	private NetUtil() {
	}

	/**
	 * 发送请求并返回响应的输入流
	 *
	 * @param method      GET、POST、PUT、DELETE 等
	 * @param body        请求体，可为 null
	 * @param contentType 请求体的类型
	 * @param decorator   写入请求头、Cookie 等，可为 null
	 * @param timeout     连接和读取超时（毫秒）
	 */
	public static InputStream httpAccess(String url, String method, byte[] body, String contentType,
			HttpConnectionDecorator decorator, int timeout) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);
			http.setRequestMethod(method);
			http.setUseCaches(false);
			http.setDoInput(true);
			if (contentType != null) {
				http.setRequestProperty("Content-Type", contentType);
			}
			if (decorator != null) {
				decorator.beforeSubmit(http);
			}
			boolean hasBody = body != null && body.length > 0 && !"GET".equalsIgnoreCase(method);
			if (hasBody) {
				http.setDoOutput(true);
				OutputStream out = http.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = http.getResponseCode();
			if (decorator != null) {
				decorator.afterSubmit(http);
			}
			if (code >= 400) {
				throw new IscBizException("HTTP " + code + " " + http.getResponseMessage() + "：" + readError(http)
						+ "（" + trimUrl(url) + "）");
			}
			return http.getInputStream();
		} catch (IOException e) {
			throw new IscBizException(e.getMessage() + "（" + trimUrl(url) + "）", e);
		}
	}

	/**
	 * 发送文本请求并返回响应的 Reader。data 以“{”或“[”开头时按 JSON 发送，否则按表单发送。
	 */
	public static Reader httpAccess(String url, String data, String charset, HttpConnectionDecorator decorator,
			String method, int timeout) {
		Charset cs = Charset.forName(charset == null ? "UTF-8" : charset);
		byte[] body = data == null ? null : data.getBytes(cs);
		String contentType = null;
		if (data != null) {
			String s = data.trim();
			String type = s.startsWith("{") || s.startsWith("[") ? "application/json"
					: "application/x-www-form-urlencoded";
			contentType = type + ";charset=" + cs.name();
		}
		InputStream in = httpAccess(url, method, body, contentType, decorator, timeout);
		return new InputStreamReader(in, cs);
	}

	public static Reader httpAccess(String url, String data, String charset, HttpConnectionDecorator decorator,
			String method) {
		return httpAccess(url, data, charset, decorator, method, TIMEOUT);
	}

	public static Reader httpGet(String url, String charset) {
		return httpAccess(url, null, charset, null, "GET", TIMEOUT);
	}

	/** GET 请求，返回响应文本 */
	public static String httpRead(String url, String charset) {
		return readText(httpGet(url, charset));
	}

	/**
	 * 以 JSON 请求体 POST 参数（字符串原样发送，其余对象序列化为 JSON），响应按 JSON 解析后返回（Map、List 或简单值），
	 * 不是 JSON 的响应返回文本。
	 */
	public static Object httpInvoke(String url, Object params, String charset, HttpConnectionDecorator decorator) {
		return invoke(url, params, charset, decorator, TIMEOUT);
	}

	public static Object httpInvoke(String url, Object params) {
		return httpInvoke(url, params, "UTF-8", null);
	}

	/**
	 * 用于远程长时间运行的操作：在后台线程中调用（读取超时较长），当前线程等待结果，
	 * 等待时被中断则放弃。请求和响应同 httpInvoke。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T asyncHttpInvoke(final String url, final Object params, final HttpConnectionDecorator decorator) {
		Future<Object> future = ASYNC_EXECUTOR.submit(() -> invoke(url, params, "UTF-8", decorator, ASYNC_TIMEOUT));
		try {
			return (T) future.get();
		} catch (InterruptedException e) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw CommonError.THREAD_INTERRUPTED.wrap(e);
		} catch (ExecutionException e) {
			throw D.e(e.getCause());
		}
	}

	public static <T> T asyncHttpInvoke(String url, Object params) {
		return asyncHttpInvoke(url, params, null);
	}

	private static Object invoke(String url, Object params, String charset, HttpConnectionDecorator decorator,
			int timeout) {
		Charset cs = Charset.forName(charset == null ? "UTF-8" : charset);
		String body = params == null ? "" : (params instanceof String ? (String) params : Json.toString(params));
		InputStream in = httpAccess(url, "POST", body.getBytes(cs), "application/json;charset=" + cs.name(), decorator,
				timeout);
		String text = readText(new InputStreamReader(in, cs));
		String s = text.trim();
		if (s.startsWith("{") || s.startsWith("[") || s.startsWith("\"")) {
			return Json.toObject(s);
		}
		return text;
	}

	/** 读出全部文本并关闭 Reader */
	public static String readText(Reader reader) {
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int n;
			while ((n = reader.read(buf)) >= 0) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (IOException e) {
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		} finally {
			close(reader);
		}
	}

	/** 按 UTF-8 读出全部文本并关闭输入流 */
	public static String readText(InputStream in) {
		return readText(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	private static String readError(HttpURLConnection http) {
		InputStream err = http.getErrorStream();
		if (err == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = err.read(buf)) >= 0 && out.size() < 64 * 1024) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return e.getMessage();
		} finally {
			close(err);
		}
	}

	/** 去掉 URL 的查询串，避免在消息中暴露参数 */
	private static String trimUrl(String url) {
		int i = url == null ? -1 : url.indexOf('?');
		return i < 0 ? url : url.substring(0, i);
	}

	private static void close(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// 关闭失败不影响结果
			}
		}
	}

	/** 本机的首个非回环 IPv4 地址，找不到时用本机名解析的地址 */
	public static String getLocalAddress() {
		List<String> ips = getIpAddresses();
		if (!ips.isEmpty()) {
			return ips.get(0);
		}
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}

	/** 本机所有非回环 IPv4 地址 */
	public static List<String> getIpAddresses() {
		List<String> list = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress a = addresses.nextElement();
					if (a instanceof java.net.Inet4Address && !a.isLoopbackAddress()) {
						list.add(a.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// 取不到网卡信息时返回空表
		}
		return list;
	}

	/** 本服务器（进程）的标识：本机地址#进程号 */
	public static String getServerId() {
		String id = serverId;
		if (id == null) {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int i = name.indexOf('@');
			String pid = i > 0 ? name.substring(0, i) : name;
			id = getLocalAddress() + "#" + pid;
			serverId = id;
		}
		return id;
	}
}
