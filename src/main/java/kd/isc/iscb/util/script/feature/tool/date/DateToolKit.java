/*
 * Provides the Date tool kit: range and add functions that scripts call either as Date.range(...)
 * or as methods on a date value, since isFor accepts any java.util.Date. Unit names are mapped to
 * Calendar fields, which DateRange uses directly.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Calendar;
import java.util.Date;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 日期工具包 Date：Date.range(单位, 日期) 取整段范围，Date.add(日期, TimeSpan) 加时间长度；
 * 单位为 "year"、"month"、"day"、"hour"。也可作为日期对象的方法：d.add(span)、d.range("month")。
 */
public class DateToolKit extends AbstractToolKit {
	/**
	 * Each unit equals its Calendar field, so DateRange can pass it straight to Calendar.add.
	 */
	public static final int YEAR = Calendar.YEAR;
	public static final int MONTH = Calendar.MONTH;
	public static final int DAY = Calendar.DAY_OF_MONTH;
	public static final int HOUR = Calendar.HOUR_OF_DAY;

	public DateToolKit() {
		register(new NativeFunction() {
			@Override
			public String name() {
				return "range";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Argument order is free: as a method on a date, the date comes first; as
				// Date.range("month", d), it comes second. If the first argument is not a Date,
				// the second is cast to Date and must be one.
				Object d = args[0] instanceof Date ? args[0] : args[1];
				Object unit = args[0] instanceof Date ? args[1] : args[0];
				Calendar c = Calendar.getInstance();
				c.setTime((Date) d);
				return DateRange.calc(toUnit(unit), c);
			}
		});
		register(new NativeFunction() {
			@Override
			public String name() {
				return "add";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// As a method d.add(span), args[0] is the date. Both arguments are cast without
				// conversion.
				return DateAdd.calc((Date) args[0], (TimeSpan) args[1]);
			}
		});
	}

	static int toUnit(Object unit) {
		// A number is used as a Calendar field directly. A number that is not one of the four
		// units is rejected later by DateRange.
		if (unit instanceof Number) {
			return ((Number) unit).intValue();
		}
		// Text is matched case-insensitively, so "Month" and "MONTH" both give MONTH.
		String s = Util.toString(unit).toLowerCase();
		switch (s) {
		case "year":
			return YEAR;
		case "month":
			return MONTH;
		case "day":
			return DAY;
		case "hour":
			return HOUR;
		default:
			throw new IllegalArgumentException("不支持的日期单位：" + unit);
		}
	}

	@Override
	public String name() {
		return "Date";
	}

	@Override
	public boolean isFor(Object object) {
		return object instanceof Date;
	}
}
