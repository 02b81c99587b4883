/*
 * Parses trimmed numeric text: plain integers that fit in 64 bits become Integer or Long, and
 * everything else becomes BigDecimal.
 */
package kd.isc.iscb.util.script.util;

import java.math.BigDecimal;

/**
 * 数字文本解析：整数得到 Integer/Long，超出 long 或带小数/指数得到 BigDecimal。
 */
public final class Numeric {
	private Numeric() {
	}

	public static Number parse(String s) {
		String t = s.trim();
		BigDecimal d = new BigDecimal(t);
		// E.g. "3000000000" has no point or exponent and a bitLength of 32, so it becomes Long,
		// while "1.5" stays BigDecimal.
		if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0 && d.toBigInteger().bitLength() < 64) {
			long l = d.longValue();
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
				return (int) l;
			}
			return l;
		}
		return d;
	}
}
