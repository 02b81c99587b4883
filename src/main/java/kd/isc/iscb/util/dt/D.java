/*
 * Most converters send unfamiliar objects through s first, so trimming and the blank-to-null rule
 * apply in every one of them. t tries epoch milliseconds, a strict date-time pattern, offset
 * date-times and then fixed formats, in that order. e and unwrap turn wrapped or checked
 * exceptions into runtime exceptions.
 */
package kd.isc.iscb.util.dt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 常用的数据转换（D = Data）：各方法对 null 友好，名字尽量短，因为几乎到处都在用。
 * <ul>
 * <li>s：转字符串，null 或空白串返回 null，其余去掉首尾空白</li>
 * <li>l / i：转 long / int，null 或空白串为 0</li>
 * <li>x：转 boolean</li>
 * <li>n：转 BigDecimal，null 或空白串为 0</li>
 * <li>t：转 Timestamp，null 或空白串返回 null</li>
 * <li>e：把任意异常转成运行时异常抛出</li>
 * </ul>
 */
public final class D {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/** 能解析的日期格式，按长度从长到短尝试 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd" };

	/** yyyy-MM-dd HH:mm:ss[.f...]（日期与时间之间可为 T），小数秒可到纳秒 */
	private static final Pattern DATE_TIME = Pattern
			.compile("\\d{4}-\\d{1,2}-\\d{1,2}[ T]\\d{1,2}:\\d{2}:\\d{2}(\\.\\d{1,9})?");

	private D() {
	}

	/**
	 * BigDecimal uses toPlainString, so 1E+3 prints as 1000. A java.util.Date prints milliseconds
	 * only when they are non-zero: a time with .000 prints as HH:mm:ss and one with .250 keeps
	 * .250. Dates are formatted in the default time zone.
	 */
	public static String s(Object value) {
		if (value == null) {
			return null;
		}
		String s;
		if (value instanceof String) {
			s = (String) value;
		} else if (value instanceof BigDecimal) {
			s = ((BigDecimal) value).toPlainString();
		} else if (value instanceof java.sql.Date || value instanceof java.sql.Time) {
			s = value.toString();
		} else if (value instanceof Date) {
			Date d = (Date) value;
			String pattern = d.getTime() % 1000 == 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
			s = new SimpleDateFormat(pattern).format(d);
		} else if (value instanceof char[]) {
			s = new String((char[]) value);
		} else {
			s = value.toString();
		}
		s = s.trim();
		return s.isEmpty() ? null : s;
	}

	/**
	 * Dates and Calendars give epoch milliseconds and booleans give 1 or 0. Text that is not a
	 * plain integer goes through BigDecimal, which drops the fraction: '12.9' gives 12.
	 * Non-numeric text throws NumberFormatException.
	 */
	public static long l(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTimeInMillis();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		String s = s(value);
		if (s == null) {
			return 0L;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return new BigDecimal(s).longValue();
		}
	}

	/**
	 * Numbers are cast with intValue, so a long beyond the int range wraps; everything else goes
	 * through l and is then cast the same way.
	 */
	public static int i(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return (int) l(value);
	}

	/**
	 * Any non-zero number counts as true, including 0.5. Text is true only for true, y, yes or on
	 * in any case, or exactly 1 or 是. So the string '2' is false while the number 2 is true.
	 */
	public static boolean x(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = s(value);
		if (s == null) {
			return false;
		}
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)
				|| "on".equalsIgnoreCase(s) || "是".equals(s);
	}

	/**
	 * Doubles and floats go through BigDecimal.valueOf, so 0.1 stays 0.1 instead of its binary
	 * expansion. Other integral Numbers use longValue. Unparseable text throws
	 * NumberFormatException.
	 */
	public static BigDecimal n(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		if (value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof Number) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		String s = s(value);
		return s == null ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static Timestamp t(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		}
		if (value instanceof Calendar) {
			return new Timestamp(((Calendar) value).getTimeInMillis());
		}
		if (value instanceof Number) {
			return new Timestamp(((Number) value).longValue());
		}
		if (value instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) value);
		}
		if (value instanceof LocalDate) {
			return new Timestamp(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
		String s = s(value);
		if (s == null) {
			return null;
		}
		// An all-digit string is read as epoch milliseconds, except lengths 8 and 14, which are
		// left for the yyyyMMdd and yyyyMMddHHmmss patterns. So a 13-digit value is milliseconds,
		// while an 8-digit one is a calendar date.
		if (isLong(s) && s.length() != 8 && s.length() != 14) {
			return new Timestamp(Long.parseLong(s));
		}
		return parseDate(s);
	}

	/**
	 * Order matters. A strict DATE_TIME match goes to Timestamp.valueOf, which keeps up to
	 * nanoseconds. Next, a 'T' at index 10 with a Z or an offset after it is parsed as
	 * OffsetDateTime and turned into an instant. Only after that are the fixed patterns tried in
	 * the local zone.
	 */
	private static Timestamp parseDate(String s) {
		if (DATE_TIME.matcher(s).matches()) {
			return Timestamp.valueOf(s.replace('T', ' '));
		}
		// lastIndexOf('-') > 10 finds a negative offset such as -05:00 without matching the date's
		// own dashes at indexes 4 and 7.
		if (s.indexOf('T') == 10 && (s.endsWith("Z") || s.lastIndexOf('+') > 10 || s.lastIndexOf('-') > 10)) {
			try {
				return Timestamp.from(OffsetDateTime.parse(s).toInstant());
			} catch (DateTimeParseException e) {
				// 按常用格式继续尝试
			}
		}
		for (String pattern : DATE_PATTERNS) {
			// The length check keeps a short pattern such as yyyy-MM-dd from matching a longer
			// string, where SimpleDateFormat would parse the prefix and ignore the rest.
			if (!matchLength(s, pattern)) {
				continue;
			}
			SimpleDateFormat df = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year.
			df.setLenient(false);
			try {
				return new Timestamp(df.parse(s).getTime());
			} catch (ParseException e) {
				// 尝试下一种格式
			}
		}
		throw new IscBizException("无法将“" + s + "”转换为日期时间。");
	}

	/**
	 * Compares with the pattern's length once quotes are removed. Patterns ending in .SSS also
	 * accept one or two fraction digits: yyyy-MM-dd HH:mm:ss.SSS is 23 long, so lengths 21 and 22
	 * also match.
	 */
	private static boolean matchLength(String s, String pattern) {
		int len = pattern.replace("'", "").length();
		return s.length() == len || (pattern.endsWith(".SSS") && s.length() > len - 3 && s.length() < len);
	}

	/**
	 * Boxed integral types pass directly, and any other non-String value, such as a Double, fails.
	 * A string must be an optional sign and then only digits, at most 20 characters, and must fit
	 * in a long: '+42' passes, '9223372036854775808' fails in parseLong.
	 */
	public static boolean isLong(Object value) {
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return true;
		}
		String s = value instanceof String ? ((String) value).trim() : null;
		if (s == null || s.isEmpty() || s.length() > 20) {
			return false;
		}
		int start = s.charAt(0) == '-' || s.charAt(0) == '+' ? 1 : 0;
		if (start == s.length()) {
			return false;
		}
		for (int k = start; k < s.length(); k++) {
			if (!Character.isDigit(s.charAt(k))) {
				return false;
			}
		}
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 把异常转成运行时异常：运行时异常原样返回，反射/并发包装的异常取其原因，其余包装为 IscBizException。
	 */
	public static RuntimeException e(Throwable e) {
		// Wrappers are stripped first, so an InvocationTargetException around an IOException gives
		// a new IscBizException carrying the IOException's message. An Error found there is thrown
		// at once instead of being returned.
		Throwable t = unwrap(e);
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new IscBizException(t == null ? null : t.getMessage(), t);
	}

	private static Throwable unwrap(Throwable e) {
		Throwable t = e;
		// Goes down only through reflection and concurrency wrappers that have a cause. It stops
		// at the first other exception, so a runtime exception inside an IOException is not
		// reached.
		while (t != null && t.getCause() != null && (t instanceof InvocationTargetException
				|| t instanceof UndeclaredThrowableException || t instanceof ExecutionException)) {
			t = t.getCause();
		}
		if (t instanceof InvocationTargetException) {
			Throwable target = ((InvocationTargetException) t).getTargetException();
			return target == null ? t : target;
		}
		return t;
	}

	/** 异常链上是否有 java.lang.Error（如内存溢出），这类错误不应重试 */
	public static boolean isError(Throwable e) {
		// At most 32 links are followed, which also ends the walk if a cause chain loops back on
		// itself.
		Throwable t = e;
		int depth = 0;
		while (t != null && depth++ < 32) {
			if (t instanceof Error) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	@SafeVarargs
	public static <T> List<T> asList(T... values) {
		// Returns a new, resizable ArrayList; a null array gives an empty list.
		if (values == null) {
			return new ArrayList<T>(0);
		}
		List<T> list = new ArrayList<T>(values.length);
		Collections.addAll(list, values);
		return list;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again before throwing so that code further up can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new IscBizException("线程被中断。", e);
		}
	}
}
