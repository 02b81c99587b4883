/*
 * Returns the current time shifted back by a number of days, hours or minutes written in the
 * expression; the unit word at the end of the expression chooses which.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.sql.Timestamp;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * 当前时间减去表达式中给出的天数、小时数或分钟数
 * 
 */
public class TimeStamp implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer transformer, Map<String, Object> data,
			PropertyAssembler assembler) {
		return parseTimeStamp(expr);
	}

	public static Object parseTimeStamp(String expr) {
		if (expr.endsWith("day}")) {
			int i = expr.indexOf("day}");
			// The number is the trimmed text from the seventh character up to the unit, so 3 days
			// gives now minus 3 × 86,400,000 = 259,200,000 ms.
			long days = Long.parseLong(expr.substring(6, i).trim());
			return new Timestamp(System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L);
		} else if (expr.endsWith("hour}")) {
			int i = expr.indexOf("hour}");
			long hours = Long.parseLong(expr.substring(6, i).trim());
			return new Timestamp(System.currentTimeMillis() - hours * 60L * 60L * 1000L);
		} else if (expr.endsWith("minute}")) {
			int i = expr.indexOf("minute}");
			long mins = Long.parseLong(expr.substring(6, i).trim());
			// A negative count moves the time forward, because the subtraction uses the count as
			// it is.
			return new Timestamp(System.currentTimeMillis() - mins * 60L * 1000L);
		} else {
			// Any other ending is rejected, with the expression itself as the message.
			throw new IllegalArgumentException(expr);
		}
	}

}
