/*
 * Computes message digests by algorithm name, with an MD5 shortcut for bytes and for text.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要算法。
 */
public final class Hash {
	private Hash() {
	}

	public static byte[] digest(String algorithm, byte[] bytes) {
		try {
			// A new MessageDigest is created per call, so calls share no state.
			return MessageDigest.getInstance(algorithm).digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			// The checked exception becomes unchecked, so callers such as EncryptUtil need no try
			// block.
			throw new IllegalArgumentException("不支持的摘要算法：" + algorithm, e);
		}
	}

	public static byte[] md5(byte[] bytes) {
		return digest("MD5", bytes);
	}

	/**
	 * 文本（UTF-8）的 MD5，返回 32 位小写十六进制串
	 */
	public static String md5(String s) {
		// MD5 yields 16 bytes, which Hex turns into 32 characters.
		return Hex.encode(md5(s.getBytes(StandardCharsets.UTF_8)));
	}
}
