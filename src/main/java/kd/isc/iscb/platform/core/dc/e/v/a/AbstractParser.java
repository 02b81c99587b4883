/*
 * Base for per-value conversions. calc recurses through arrays, nested ones too, building new
 * arrays. It calls parse only for non-null, non-array values, so subclasses never see null or
 * arrays.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;

/**
 * 逐个值转换类型的聚合运算：值是数组（分录）时对每个元素分别转换
 */
abstract class AbstractParser implements Aggregation {

	@Override
	public final Object calc(Object value, Map<String, Object> src) {
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			Object[] result = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = calc(values[i], src);
			}
			return result;
		}
		return value == null ? null : parse(value);
	}

	protected abstract Object parse(Object value);

	@Override
	public RunAt runAt() {
		// Runs after value conversion unless a subclass overrides this.
		return RunAt.AFTER_VALUE_CONVERT;
	}
}
