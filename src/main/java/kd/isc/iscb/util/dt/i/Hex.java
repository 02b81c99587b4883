/*
 * Converts between byte arrays and lower-case hexadecimal strings, and checks for strings made
 * only of ASCII digits.
 */
package kd.isc.iscb.util.dt.i;

/**
 * 十六进制编解码
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/** 字节数组转为小写十六进制串 */
	public static String encode(byte[] bytes) {
		char[] cs = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift removes the sign extension of negative bytes: (byte)0xAB >>
			// 4 is -6, and -6 & 0xf gives 10, the digit 'a'.
			cs[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
			cs[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
		}
		return new String(cs);
	}

	/** 十六进制串（大小写均可）转为字节数组 */
	public static byte[] decode(String hex) {
		String s = hex.trim();
		// An odd length cannot form whole bytes and is rejected before any parsing.
		if ((s.length() & 1) != 0) {
			throw new IllegalArgumentException("Invalid hex string: " + hex);
		}
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(s.charAt(i * 2), 16);
			int lo = Character.digit(s.charAt(i * 2 + 1), 16);
			// Character.digit returns -1 for a non-hex character, so input such as 'zz' is
			// rejected.
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Invalid hex string: " + hex);
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	/** 是否是非空的纯十进制数字串 */
	public static boolean isNumber(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only ASCII 0 to 9 count; a sign, a space or a decimal point makes the result false.
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
}
