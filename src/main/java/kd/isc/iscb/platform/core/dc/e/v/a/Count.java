/*
 * Aggregation that counts non-null values. acceptNull is true, so a null value reaches calc and
 * counts as 0 instead of being skipped.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;

/**
 * count：分录中非空值的个数
 */
public class Count implements Aggregation {

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (value == null) {
			return 0;
		}
		// A single non-array, non-null value counts as 1; [a, null, b] gives 2.
		if (!(value instanceof Object[])) {
			return 1;
		}
		int count = 0;
		for (Object v : (Object[]) value) {
			if (v != null) {
				count++;
			}
		}
		return count;
	}

	@Override
	public boolean acceptNull() {
		return true;
	}

	@Override
	public RunAt runAt() {
		return RunAt.WITHOUT_VALUE_CONVER;
	}
}
