/*
 * Converts bytes to lowercase hex text and back. It also tests, separately, whether text is a
 * signed decimal integer string.
 */
package kd.isc.iscb.util.script.encoding;

/**
 * 十六进制编码与数字文本判断。
 */
public final class Hex {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	public static String encode(byte[] bytes) {
		char[] s = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift sign-extends negative bytes, so the mask keeps only the high nibble. Byte
			// -1 (0xFF) gives index 15 twice, producing "ff".
			s[i * 2] = DIGITS[(bytes[i] >> 4) & 0xF];
			s[i * 2 + 1] = DIGITS[bytes[i] & 0xF];
		}
		return new String(s);
	}

	public static byte[] decode(String s) {
		// Reads two characters per byte; with an odd length the last character is ignored, so
		// "0af" decodes to the single byte 10. A non-hex pair throws NumberFormatException.
		int n = s.length() / 2;
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			// parseInt returns 0..255, and the cast wraps values above 127, so "ff" becomes -1.
			bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * 是否为非空的十进制数字串（可带负号）
	 */
	public static boolean isNumber(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		// A leading minus is allowed, but a lone "-" is rejected by the next check. A plus sign,
		// decimal point or spaces make the result false.
		int start = s.charAt(0) == '-' ? 1 : 0;
		if (start == s.length()) {
			return false;
		}
		for (int i = start; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
