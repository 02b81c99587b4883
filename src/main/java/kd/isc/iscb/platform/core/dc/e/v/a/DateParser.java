/*
 * Per-value conversion to a date, optionally parsing text with a SimpleDateFormat pattern given in
 * parentheses.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * date 或 date(格式)：转为日期时间；指定格式时按该格式解析文本
 */
public class DateParser extends AbstractParser {

	private final String pattern;

	public DateParser(String aggr) {
		int i = aggr.indexOf('(');
		// The pattern is the text between the first '(' and the last ')', so date(yyyy-MM-dd)
		// gives yyyy-MM-dd; plain date leaves it null.
		this.pattern = i < 0 ? null : D.s(aggr.substring(i + 1, aggr.lastIndexOf(')')));
	}

	@Override
	protected Object parse(Object value) {
		// Without a pattern, or for a value that is already a Date, conversion goes through D.t.
		if (pattern == null || value instanceof Date) {
			return D.t(value);
		}
		String s = D.s(value);
		if (s == null) {
			return null;
		}
		// A new formatter is created per call because SimpleDateFormat is not thread-safe.
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		df.setLenient(false);
		try {
			return new Timestamp(df.parse(s).getTime());
		} catch (ParseException e) {
			// The error message names both the pattern and the text that failed.
			throw new IscBizException(String.format(ResManager.loadKDString("无法按格式“%1$s”把“%2$s”转换为日期。",
					"DateParser_0", "isc-iscb-platform-core", new Object[0]), pattern, s), e);
		}
	}
}
