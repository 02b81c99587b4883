/*
 * Decides in memory whether a data row meets a list of filter items. Each item is tested against
 * the row, and the results become Boolean tokens mixed with bracket and AND/OR tokens. A small
 * recursive-descent parser (parseOr, parseAnd, parsePrimary) then reduces the tokens with a shared
 * cursor, giving AND precedence over OR. Every item is tested before parsing, so there is no
 * short-circuit evaluation. Unbalanced brackets or malformed token sequences raise
 * IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.util.dt.D;

/**
 * 在内存中按过滤条件（filter_left_bracket, filter_column, filter_compare, filter_value,
 * filter_right_bracket, filter_link）判断数据是否满足条件。AND 优先于 OR，与 SQL 一致。
 */
public class Filter {

	private static final String IGNORED_VALUE = "*";

	private final List<Map<String, Object>> items;

	public Filter(List<Map<String, Object>> items) {
		this.items = items;
	}

	/**
	 * 过滤值为“*”的条件不参与过滤
	 */
	public static boolean isIgnoredFilterItem(Object value) {
		return IGNORED_VALUE.equals(value);
	}

	public boolean matches(Map<String, Object> data) {
		// An empty or missing item list matches every row.
		if (items == null || items.isEmpty()) {
			return true;
		}
		// For example, items "(a" OR "b)" AND "c" give the tokens (, true, OR, false, ), AND,
		// true.
		List<Object> tokens = new ArrayList<Object>(items.size() * 4);
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> item = items.get(i);
			addBrackets(tokens, item.get("filter_left_bracket"), '(');
			tokens.add(Boolean.valueOf(test(item, data)));
			addBrackets(tokens, item.get("filter_right_bracket"), ')');
			if (i < items.size() - 1) {
				// Any link other than "OR", including a missing link, means AND, and the last
				// item's link is ignored.
				tokens.add("OR".equalsIgnoreCase(D.s(item.get("filter_link"))) ? "OR" : "AND");
			}
		}
		// A one-element array serves as a cursor shared by the recursive parse methods.
		int[] pos = new int[] { 0 };
		boolean result = parseOr(tokens, pos);
		// Tokens left over after a full parse, such as an extra ")", mean the brackets are
		// unbalanced.
		if (pos[0] != tokens.size()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("过滤条件的括号不匹配：%s",
					"Filter_0", "isc-iscb-platform-core", new Object[0]), items));
		}
		return result;
	}

	private static void addBrackets(List<Object> tokens, Object brackets, char c) {
		String s = D.s(brackets);
		if (s == null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				tokens.add(String.valueOf(c));
			}
		}
	}

	private static boolean parseOr(List<Object> tokens, int[] pos) {
		boolean result = parseAnd(tokens, pos);
		// Because OR only joins the results of parseAnd, "A OR B AND C" is read as A OR (B AND C).
		while (pos[0] < tokens.size() && "OR".equals(tokens.get(pos[0]))) {
			pos[0]++;
			boolean right = parseAnd(tokens, pos);
			result = result || right;
		}
		return result;
	}

	private static boolean parseAnd(List<Object> tokens, int[] pos) {
		boolean result = parsePrimary(tokens, pos);
		while (pos[0] < tokens.size() && "AND".equals(tokens.get(pos[0]))) {
			pos[0]++;
			boolean right = parsePrimary(tokens, pos);
			result = result && right;
		}
		return result;
	}

	private static boolean parsePrimary(List<Object> tokens, int[] pos) {
		if (pos[0] >= tokens.size()) {
			throw new IllegalArgumentException(ResManager.loadKDString("过滤条件不完整。", "Filter_1",
					"isc-iscb-platform-core", new Object[0]));
		}
		Object token = tokens.get(pos[0]++);
		if ("(".equals(token)) {
			boolean result = parseOr(tokens, pos);
			// A "(" must be closed by a ")" at the same level; otherwise the filter is rejected.
			if (pos[0] >= tokens.size() || !")".equals(tokens.get(pos[0]))) {
				throw new IllegalArgumentException(ResManager.loadKDString("过滤条件缺少右括号。", "Filter_2",
						"isc-iscb-platform-core", new Object[0]));
			}
			pos[0]++;
			return result;
		}
		if (token instanceof Boolean) {
			return (Boolean) token;
		}
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("过滤条件在“%s”处不合法。", "Filter_3",
				"isc-iscb-platform-core", new Object[0]), token));
	}

	private static boolean test(Map<String, Object> item, Map<String, Object> data) {
		Object expected = item.get("filter_value");
		// An item whose value is "*" is counted as true without reading the row.
		if (isIgnoredFilterItem(expected)) {
			return true;
		}
		String column = D.s(item.get("filter_column"));
		Object value = getValue(data, column);
		String compare = normalize(D.s(item.get("filter_compare")));
		// When the field value is an array, the item holds if any element matches. IS_NULL and
		// IS_NOT_NULL instead test the array as a whole.
		if (value instanceof Object[] && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
			for (Object v : (Object[]) value) {
				if (compare(compare, v, expected)) {
					return true;
				}
			}
			return false;
		}
		return compare(compare, value, expected);
	}

	private static Object getValue(Map<String, Object> data, String column) {
		if (column == null || data == null) {
			return null;
		}
		// A column with a dot is read as a nested path only when the row has no key with that
		// literal name.
		if (data.containsKey(column) || column.indexOf('.') < 0) {
			return data.get(column);
		}
		return PropertyEvaluator.getValue(data, column.split("\\."));
	}

	private static String normalize(String compare) {
		if (compare == null) {
			return "=";
		}
		// The operator is trimmed, uppercased and has spaces turned into underscores, so "is null"
		// becomes "IS_NULL" and "not null" becomes "IS_NOT_NULL". A missing operator means "=".
		String c = compare.trim().toUpperCase(Locale.ENGLISH).replace(' ', '_');
		switch (c) {
		case "==":
			return "=";
		case "<>":
			return "!=";
		case "NOT_NULL":
		case "IS_NOT_NULL":
			return "IS_NOT_NULL";
		default:
			return c;
		}
	}

	private static boolean compare(String compare, Object value, Object expected) {
		switch (compare) {
		case "IS_NULL":
			return isEmpty(value);
		case "IS_NOT_NULL":
			return !isEmpty(value);
		case "=":
			return compareTo(value, expected) == 0;
		case "!=":
			return compareTo(value, expected) != 0;
		case ">":
			// A null value never satisfies an ordering comparison, even though compareTo sorts
			// null below everything else.
			return value != null && compareTo(value, expected) > 0;
		case ">=":
			return value != null && compareTo(value, expected) >= 0;
		case "<":
			return value != null && compareTo(value, expected) < 0;
		case "<=":
			return value != null && compareTo(value, expected) <= 0;
		case "IN":
			return in(value, expected);
		case "NOT_IN":
			return !in(value, expected);
		case "LIKE":
			return like(value, expected);
		case "NOT_LIKE":
			return !like(value, expected);
		case "STARTS_WITH":
			return str(value).startsWith(str(expected));
		case "NOT_STARTS_WITH":
			return !str(value).startsWith(str(expected));
		case "ENDS_WITH":
			return str(value).endsWith(str(expected));
		case "NOT_ENDS_WITH":
			return !str(value).endsWith(str(expected));
		case "CONTAINS":
			return str(value).contains(str(expected));
		case "NOT_CONTAINS":
			return !str(value).contains(str(expected));
		default:
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的比较符：%s",
					"Filter_4", "isc-iscb-platform-core", new Object[0]), compare));
		}
	}

	private static boolean isEmpty(Object value) {
		// A value counts as empty when it is null or when D.s yields null for it.
		return value == null || D.s(value) == null;
	}

	private static String str(Object value) {
		String s = D.s(value);
		return s == null ? "" : s;
	}

	private static boolean like(Object value, Object pattern) {
		String p = str(pattern);
		StringBuilder regex = new StringBuilder();
		// The SQL pattern becomes a Java regex. For example, "A_%.1" gives "A..*\.1", where "_"
		// stands for one character, "%" for any run and regex metacharacters are escaped.
		// String.matches requires the whole value to match.
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else if ("\\.[]{}()*+-?^$|".indexOf(c) >= 0) {
				regex.append('\\').append(c);
			} else {
				regex.append(c);
			}
		}
		return str(value).matches(regex.toString());
	}

	private static boolean in(Object value, Object expected) {
		Collection<?> list;
		if (expected instanceof Collection) {
			list = (Collection<?>) expected;
		} else if (expected instanceof Object[]) {
			list = java.util.Arrays.asList((Object[]) expected);
		} else {
			// A text value that starts with "[" is parsed as a JSON array. Any other text is split
			// on commas, so "1, 2,3" yields "1", "2" and "3".
			String s = str(expected).trim();
			if (s.startsWith("[")) {
				list = JSON.parseArray(s);
			} else {
				List<Object> l = new ArrayList<Object>();
				for (String e : s.split(",")) {
					l.add(e.trim());
				}
				list = l;
			}
		}
		for (Object e : list) {
			if (compareTo(value, e) == 0) {
				return true;
			}
		}
		return false;
	}

	private static int compareTo(Object value, Object expected) {
		// Two nulls compare equal, and otherwise null sorts before any non-null value.
		if (value == null || expected == null) {
			if (value == null && expected == null) {
				return 0;
			}
			return value == null ? -1 : 1;
		}
		// A date comparison is tried when either side is a Date, and a numeric comparison when
		// either side is a Number or the value is a Boolean. Each one falls through if the other
		// side cannot be converted, and text comparison is the last resort.
		if (value instanceof Date || expected instanceof Date) {
			Date d1 = toDate(value);
			Date d2 = toDate(expected);
			if (d1 != null && d2 != null) {
				return d1.compareTo(d2);
			}
		}
		if (value instanceof Number || expected instanceof Number || value instanceof Boolean) {
			BigDecimal n1 = toNumber(value);
			BigDecimal n2 = toNumber(expected);
			if (n1 != null && n2 != null) {
				return n1.compareTo(n2);
			}
		}
		return str(value).compareTo(str(expected));
	}

	private static Date toDate(Object value) {
		try {
			return D.t(value);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static BigDecimal toNumber(Object value) {
		if (value instanceof Boolean) {
			// A Boolean compares as 1 for true and 0 for false, so true equals 1.
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return D.n(value);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
