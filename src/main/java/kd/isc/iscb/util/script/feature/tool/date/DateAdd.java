/*
 * Shifts a date by a TimeSpan's total milliseconds; a negative span moves it earlier.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Date;

/**
 * 日期加时间长度。
 */
public final class DateAdd {
	private DateAdd() {
	}

	public static Date calc(Date date, TimeSpan span) {
		return new Date(date.getTime() + span.toMillis());
	}
}
