/*
 * Aggregation that wraps a value one level deeper or flattens an array by one level; it runs
 * before value conversion.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;

/**
 * level(+)：值升一级（包装成只有一个元素的数组）；level(-)：值降一级（把二层数组展开为一层）
 */
public class AdjustLevel implements Aggregation {

	private final boolean up;

	public AdjustLevel(String aggr/* level(+) or level(-) */) {
		// Only the exact text level(+) raises the level; any other text lowers it.
		this.up = aggr.equals("level(+)");
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (up) {
			// Wraps anything, including null or an array: [a, b] becomes [[a, b]].
			return new Object[] { value };
		}
		if (!(value instanceof Object[])) {
			return value;
		}
		List<Object> list = new ArrayList<Object>();
		// Flattens one level only: [[1, 2], 3, [4]] gives [1, 2, 3, 4], while elements nested
		// deeper stay arrays.
		for (Object v : (Object[]) value) {
			if (v instanceof Object[]) {
				for (Object e : (Object[]) v) {
					list.add(e);
				}
			} else {
				list.add(v);
			}
		}
		return list.toArray();
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}
}
