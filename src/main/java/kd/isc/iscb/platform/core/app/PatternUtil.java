/*
 * Decides whether a string names a host (an IPv4 address, a dotted domain name or localhost) after
 * stripping the scheme, path and port.
 */
package kd.isc.iscb.platform.core.app;

import java.util.regex.Pattern;

/**
 * 常用的格式判断
 */
public class PatternUtil {
	/**
	 * Each octet is 0 to 255 with no leading zero. Domain labels are at most 63 characters and
	 * cannot start or end with a hyphen, and the last label must be letters only.
	 */
	private static final Pattern IPV4 = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
	private static final Pattern DOMAIN = Pattern
			.compile("^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}$");

	/**
	 * 值是否为域名或IP地址（可带协议、端口及路径，如 http://127.0.0.1:8080/ierp）
	 */
	public static boolean isDomainOrIP(String value) {
		if (value == null) {
			return false;
		}
		String host = value.trim();
		int i = host.indexOf("://");
		if (i >= 0) {
			host = host.substring(i + 3);
		}
		i = host.indexOf('/');
		if (i >= 0) {
			host = host.substring(0, i);
		}
		i = host.indexOf(':');
		if (i >= 0) {
			host = host.substring(0, i);
		}
		if (host.isEmpty()) {
			return false;
		}
		return IPV4.matcher(host).matches() || DOMAIN.matcher(host).matches() || "localhost".equalsIgnoreCase(host);
	}
}
