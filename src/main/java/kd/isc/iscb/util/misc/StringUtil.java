/*
 * Static string helpers. They check for blank text, convert objects and exceptions to text capped
 * at a length, join collections and arrays, and chain the messages of an exception's causes. They
 * also turn a UUID into 16 bytes and mask sensitive text with a short hash.
 */
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 字符串工具
 */
public final class StringUtil {

	private static final String ELLIPSIS = "...";

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		// Text made only of whitespace counts as empty.
		return s == null || s.trim().isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 把对象转为字符串并截断到最多 maxLength 个字符（超长时以“...”结尾），常用于写入有长度限制的字段。
	 * 异常对象取其堆栈文本。
	 */
	public static String trim(Object value, int maxLength) {
		if (value == null) {
			return null;
		}
		String s = value instanceof Throwable ? toString((Throwable) value) : String.valueOf(value);
		// For example, a maxLength of 10 with 15 characters of text gives the first 7 characters
		// plus "...", 10 characters in total.
		if (s.length() <= maxLength) {
			return s;
		}
		// When the ellipsis cannot fit, the text is cut plainly. A negative limit gives an empty
		// string.
		if (maxLength <= ELLIPSIS.length()) {
			return s.substring(0, Math.max(maxLength, 0));
		}
		return s.substring(0, maxLength - ELLIPSIS.length()) + ELLIPSIS;
	}

	/** 去掉首尾空白；结果为空时返回 defaultValue */
	public static String trim(String s, String defaultValue) {
		String t = s == null ? "" : s.trim();
		return t.isEmpty() ? defaultValue : t;
	}

	/** 异常的消息，没有消息时用异常类名 */
	public static String getMessage(Throwable e) {
		if (e == null) {
			return null;
		}
		String msg = e.getMessage();
		// A blank message also falls back to the class name.
		return msg == null || msg.trim().isEmpty() ? e.getClass().getName() : msg;
	}

	/** 异常链上每一层的消息，去重后逐行拼接 */
	public static String getCascadeMessage(Throwable e) {
		if (e == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// A visited set based on identity stops the walk if the cause chain loops back on itself.
		Map<Throwable, Boolean> visited = new IdentityHashMap<Throwable, Boolean>();
		String last = null;
		for (Throwable t = e; t != null && !visited.containsKey(t); t = t.getCause()) {
			visited.put(t, Boolean.TRUE);
			String msg = getMessage(t);
			// A message contained in the last message written is skipped, so a wrapper that
			// repeats its cause's text adds no duplicate line. Only the last written message is
			// checked, not earlier ones.
			if (last != null && (last.contains(msg))) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("\r\n");
			}
			sb.append(msg);
			last = msg;
		}
		return sb.toString();
	}

	/** 异常的完整堆栈文本 */
	public static String toString(Throwable e) {
		if (e == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static String join(Collection<?> items) {
		return join(items, ",");
	}

	public static String join(Collection<?> items, String separator) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				sb.append(separator);
			}
			// A null item is written as "null".
			sb.append(item);
			first = false;
		}
		return sb.toString();
	}

	public static String join(Object[] items) {
		return join(items, ",");
	}

	public static String join(Object[] items, String separator) {
		if (items == null) {
			return "";
		}
		return join(java.util.Arrays.asList(items), separator);
	}

	/** UUID 的 16 字节表示 */
	public static byte[] toBytes(UUID uuid) {
		ByteBuffer buffer = ByteBuffer.allocate(16);
		// The most significant half comes first, written big-endian, which gives 16 bytes in
		// total.
		buffer.putLong(uuid.getMostSignificantBits());
		buffer.putLong(uuid.getLeastSignificantBits());
		return buffer.array();
	}

	/**
	 * 隐去敏感字符串：只保留前 keep 个字符，其余用“***”加一段哈希代替，既不泄露原文又能区分不同的值。
	 */
	public static String hashMask(String s, int keep) {
		if (s == null) {
			return null;
		}
		// Text no longer than keep is kept whole before the mask.
		String prefix = s.length() <= keep ? s : s.substring(0, keep);
		// The hash is taken over the whole string, so different values with the same prefix still
		// look different. Only the first 4 characters of the hash are kept.
		return prefix + "***" + Hash.mur16(s).substring(0, 4);
	}
}
