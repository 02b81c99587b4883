/*
 * Digests UTF-8 text with a named MessageDigest algorithm through Hash and returns lowercase hex.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;

/**
 * 文本摘要加密（MD5、SHA-256 等）。
 */
public final class EncryptUtil {
	private EncryptUtil() {
	}

	/**
	 * 对文本（UTF-8）按 algorithm 求摘要，返回小写十六进制串
	 */
	public static String encrypt(String source, String algorithm) {
		// An unknown algorithm raises IllegalArgumentException from Hash.digest; a null source
		// throws NullPointerException.
		return Hex.encode(Hash.digest(algorithm, source.getBytes(StandardCharsets.UTF_8)));
	}
}
