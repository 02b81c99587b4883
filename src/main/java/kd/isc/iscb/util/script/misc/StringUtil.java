/*
 * Small null-tolerant string tests used across the script library.
 */
package kd.isc.iscb.util.script.misc;

/**
 * 脚本库使用的字符串工具。
 */
public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * null、空串或只有空白字符
	 */
	public static boolean isEmpty(String s) {
		// Whitespace-only text counts as empty because of trim.
		return s == null || s.trim().isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 是否全部是 ASCII 字符
	 */
	public static boolean allAreAsciiChars(String s) {
		// Null counts as all ASCII; any char above 127 fails the test.
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}
}
