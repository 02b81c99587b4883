/*
 * An immutable description of a target for a connectivity check. The public constructors choose a
 * host-only, host-and-port or URL form, and the fields not used stay null or 0.
 */
package kd.isc.iscb.util.network;

/**
 * 网络检查的目标：主机（ping）、主机和端口（telnet）或 URL（curl），以及超时（毫秒）。
 */
public class CheckBean {

	/**
	 * In milliseconds. Only the URL constructor uses it; the other forms take an explicit timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 5000;

	private final String host;
	/**
	 * 0 when no port was given.
	 */
	private final int port;
	private final String url;
	private final int timeout;

	public CheckBean(String host, int timeout) {
		this(host, 0, null, timeout);
	}

	public CheckBean(String host, int port, int timeout) {
		this(host, port, null, timeout);
	}

	public CheckBean(String url) {
		this(null, 0, url, DEFAULT_TIMEOUT);
	}

	private CheckBean(String host, int port, String url, int timeout) {
		this.host = host;
		this.port = port;
		this.url = url;
		this.timeout = timeout;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUrl() {
		return url;
	}

	public int getTimeout() {
		return timeout;
	}
}
