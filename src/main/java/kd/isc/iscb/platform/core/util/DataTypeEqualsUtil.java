/*
 * Tests whether a string can be read as a named data type by trying to parse its trimmed text: a
 * null value never matches, while a null or unrecognised type name always matches.
 */
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;
import java.util.Locale;

import kd.isc.iscb.util.dt.D;

/**
 * 判断字符串形式的值是否符合数据类型
 */
public class DataTypeEqualsUtil {

	public static boolean isMatchType(String value, String dataType) {
		if (value == null) {
			return false;
		}
		if (dataType == null) {
			return true;
		}
		// Trimming first lets " 12 " pass as int; any RuntimeException from parsing, such as
		// "12.5" checked as int, is turned into false by the catch below.
		String s = value.trim();
		try {
			switch (dataType.toLowerCase(Locale.ENGLISH)) {
			case "int":
			case "integer":
				Integer.parseInt(s);
				return true;
			case "long":
				Long.parseLong(s);
				return true;
			case "decimal":
			case "bigdecimal":
			case "double":
				new BigDecimal(s);
				return true;
			case "boolean":
				// Only true/false in any letter case and the digits 1/0 are accepted, so "yes" or
				// "2" gives false.
				return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || "1".equals(s) || "0".equals(s);
			case "date":
			case "datetime":
				return D.t(s) != null;
			default:
				return true;
			}
		} catch (RuntimeException e) {
			return false;
		}
	}
}
