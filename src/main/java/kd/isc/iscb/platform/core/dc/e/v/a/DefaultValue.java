/*
 * Aggregation that substitutes a default, evaluated through ExprEvaluator.calc, for empty values
 * after value conversion. It accepts null, so null values reach it.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.dt.D;

/**
 * default(缺省值)：值为空时使用缺省值，缺省值可以是 #{...} 表达式
 */
public class DefaultValue implements Aggregation {

	private final String defaultValue;

	public DefaultValue(String aggr/* default(xxx) */) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		// Takes the text between the first '(' and the last ')', trimmed, so default( 0 ) gives 0.
		this.defaultValue = aggr.substring(i + 1, j).trim();
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		// Arrays are updated in place and the same array is returned, so each empty element gets
		// its own default.
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				values[i] = calc(values[i], src);
			}
			return values;
		}
		if (D.s(value) != null) {
			return value;
		}
		// The default is evaluated on each use, so an expression default is recomputed for every
		// empty value.
		return ExprEvaluator.calc(defaultValue);
	}

	@Override
	public boolean acceptNull() {
		return true;
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}
}
