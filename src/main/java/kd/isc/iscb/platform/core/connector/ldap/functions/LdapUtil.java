/*
 * Escapes LDAP filter values with a single pass over the characters. ASCII characters are copied
 * through; NUL, stray backslashes and non-ASCII characters are replaced with backslash-hex
 * escapes.
 */
package kd.isc.iscb.platform.core.connector.ldap.functions;

import java.nio.charset.StandardCharsets;

/**
 * LDAP查询工具
 */
public final class LdapUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private LdapUtil() {
	}

	/**
	 * 按 RFC 4515 编码查询条件中的取值：非ASCII字符编码为 UTF-8 的 \xx 形式，
	 * 不是转义序列（\ 后跟两位十六进制）的反斜杠编码为 \5c。过滤器的语法字符（括号、=、*、&amp;、|、!）保持不变。
	 */
	public static String encodeFilter(String filter) {
		if (filter == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(filter.length() + 16);
		int len = filter.length();
		for (int i = 0; i < len; i++) {
			char c = filter.charAt(i);
			if (c == '\\') {
				// A backslash followed by two hex digits counts as an existing escape, so "\2a"
				// passes through unchanged. A backslash followed by anything else, or at the end
				// of the string, becomes "\5c".
				if (i + 2 < len && isHex(filter.charAt(i + 1)) && isHex(filter.charAt(i + 2))) {
					sb.append(c);
				} else {
					sb.append("\\5c");
				}
			} else if (c == 0) {
				sb.append("\\00");
			} else if (c > 0x7F) {
				int end = i + 1;
				// A high surrogate takes the char that follows it, so the pair is encoded as one
				// 4-byte UTF-8 sequence.
				if (Character.isHighSurrogate(c) && end < len) {
					end++;
				}
				for (byte b : filter.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
					// Each UTF-8 byte becomes two lowercase hex digits. Masking after the shift
					// handles negative bytes; for example, "é" gives "\c3\a9".
					sb.append('\\').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
				}
				// Subtracting one offsets the loop increment, so scanning resumes after the
				// consumed char or surrogate pair.
				i = end - 1;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
	}
}
