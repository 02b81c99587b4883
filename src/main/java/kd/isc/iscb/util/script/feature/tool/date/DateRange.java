/*
 * Turns a calendar moment into the whole year, month, day or hour that contains it, as an
 * inclusive Timestamp range.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.sql.Timestamp;
import java.util.Calendar;

import kd.isc.iscb.util.script.data.ValueRange;

/**
 * 日期所在的整段时间范围（整年、整月、整天等），上界为该段最后一毫秒。
 */
public final class DateRange {
	private DateRange() {
	}

	/**
	 * @param unit DateToolKit.YEAR、MONTH、DAY、HOUR
	 */
	public static ValueRange<Timestamp> calc(int unit, Calendar date) {
		// The calendar is cloned so the caller's Calendar is left unchanged.
		Calendar c = (Calendar) date.clone();
		// The cases fall through: YEAR resets the month, then the day, hour, minute, second and
		// millisecond, while HOUR resets only the minute and below. Any other unit throws.
		switch (unit) {
		case DateToolKit.YEAR:
			c.set(Calendar.MONTH, Calendar.JANUARY);
			// fall through
		case DateToolKit.MONTH:
			c.set(Calendar.DAY_OF_MONTH, 1);
			// fall through
		case DateToolKit.DAY:
			c.set(Calendar.HOUR_OF_DAY, 0);
			// fall through
		case DateToolKit.HOUR:
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			break;
		default:
			throw new IllegalArgumentException("不支持的日期范围单位：" + unit);
		}
		Timestamp start = new Timestamp(c.getTimeInMillis());
		// This works because the unit constants are the Calendar field numbers. For MONTH, the
		// start is the first millisecond of the month; adding one month reaches the next month's
		// start, and subtracting 1 ms gives this month's last millisecond.
		c.add(unit, 1);
		Timestamp end = new Timestamp(c.getTimeInMillis() - 1);
		return new ValueRange<Timestamp>(start, end);
	}
}
