/*
 * Derives repeatable ids from any value by hashing its toString text, encoded as UTF-8, with MD5.
 * The 16-byte digest either becomes the prefix of a Base64 id followed by type bytes, or its first
 * eight bytes become a positive long.
 */
package kd.isc.iscb.util.connector.s;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 由业务数据确定地生成目标系统的 id：EAS 的 BOSUuid（16 字节 + 4 字节业务类型，Base64 编码），苍穹的长整型 id。
 */
public final class IDUtil {

	private IDUtil() {
	}

	/**
	 * 16 字节的唯一值加上 4 字节的 BOS 类型，组成 EAS 的 BOSUuid 字符串
	 */
	public static String compositeBOID(byte[] uuid, byte[] bostype) {
		// Only the first 16 bytes of uuid are used, and bostype is appended whole. With 4 type
		// bytes this gives 20 bytes, which is 28 Base64 characters.
		if (uuid.length < 16) {
			throw new IllegalArgumentException("uuid.length < 16");
		}
		byte[] bytes = new byte[16 + bostype.length];
		System.arraycopy(uuid, 0, bytes, 0, 16);
		System.arraycopy(bostype, 0, bytes, 16, bostype.length);
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * 由值确定地生成 BOSUuid（同一值总得到同一 id），值为 null 时返回 null
	 */
	public static Object newBOSID(Object value, byte[] bostype) {
		if (value == null) {
			return null;
		}
		return compositeBOID(md5(value), bostype);
	}

	/**
	 * 由值确定地生成苍穹的长整型 id（正数），值为 null 时返回 null
	 */
	public static Object newIerpID(Object value) {
		if (value == null) {
			return null;
		}
		byte[] hash = md5(value);
		long id = 0;
		for (int i = 0; i < 8; i++) {
			// Builds a big-endian long from digest bytes 0 to 7, and the 0xFF mask stops sign
			// extension of each byte.
			id = (id << 8) | (hash[i] & 0xFF);
		}
		// Clearing the sign bit makes the id non-negative, and a zero result is mapped to 1, so
		// every id returned is positive.
		id &= Long.MAX_VALUE;
		return id == 0 ? 1L : id;
	}

	private static byte[] md5(Object value) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return md.digest(value.toString().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
