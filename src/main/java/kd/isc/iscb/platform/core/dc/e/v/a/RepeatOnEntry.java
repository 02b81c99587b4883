package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;

/**
 * repeat_on(分录)：把表头的值重复到源数据指定分录的每一行，以便映射到目标分录
 */
public class RepeatOnEntry implements Aggregation {

	private final String[] entryPath;

	public RepeatOnEntry(String property, String aggr/* repeat_on(entry) */) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		this.entryPath = aggr.substring(i + 1, j).trim().split("\\.");
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		Object rows = PropertyEvaluator.getValue(src, entryPath);
		return repeat(value, rows);
	}

	private static Object repeat(Object value, Object rows) {
		if (rows instanceof Collection) {
			rows = ((Collection<?>) rows).toArray();
		}
		if (!(rows instanceof Object[])) {
			return new Object[0];
		}
		Object[] list = (Object[]) rows;
		Object[] result = new Object[list.length];
		for (int i = 0; i < list.length; i++) {
			Object row = list[i];
			result[i] = row instanceof Object[] || row instanceof Collection ? repeat(value, row) : value;
		}
		return result;
	}

	@Override
	public boolean acceptNull() {
		return true;
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}
}
