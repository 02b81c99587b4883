/*
 * Base for aggregations that filter a value by a sibling field of the same source row. The
 * constructor takes field and expected values from aggr, skipping its first and last characters,
 * and builds the candidate path by replacing the last segment of property with that field. calc
 * reads candidates with PropertyEvaluator, walks values and candidates in parallel through nested
 * arrays in scan, and hands each pair to filter(Object, Object), which subclasses override; the
 * default throws, so a plain non-array value is not supported. The filter runs before value
 * conversion.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.StringUtil;

public abstract class AbstractFilter implements Aggregation {

	private String field;
	private String[] expected;
	private String[] path;
	
	protected AbstractFilter(String property, String aggr) {
		// Example: aggr "(status={A,B})" with property "entry.qty" gives field "status", expected
		// {"A","B"} and path {"entry","status"}; listed values are split on commas without
		// trimming.
		int i = aggr.indexOf('=');
		field = aggr.substring(1, i).trim();
		String s = aggr.substring(i + 1, aggr.length() - 1).trim();
		if(s.startsWith("{") && s.endsWith("}")) {
			expected = s.substring(1, s.length() - 1).split(",");
		} else {
			expected = new String[] {s};
		}
		
		path = property.split("\\.");
		
		path[path.length - 1] = field;
	}

	@Override
	public final Object calc(Object value, Map<String, Object> src) {

		if(value == null) {
			return null;
		}
		
		if(value instanceof Object[]) {
			Object[] values = (Object[])value;
			// The cast relies on the candidate path having the same list shape as the value, which
			// makes it an array too.
			Object[] candidates = (Object[])PropertyEvaluator.getValue(src, path);
			return scan(values, candidates);
		}

		Object candidate = PropertyEvaluator.getValue(src, path);
		return filter(value, candidate);
	}

	private Object scan(Object[] values, Object[] candidates) {

		if(values == null || candidates == null) {
			return null;
		}
		
		// Both arrays must pair up element by element at every level.
		if(values.length != candidates.length) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("比较条件(%s)值与赋值字段值个数不一致。", "AbstractFilter_4", "isc-iscb-platform-core", new Object[0]), field) //比较条件(%s)值与赋值字段值个数不一致。
					+ String.format(ResManager.loadKDString("赋值字段值：%s", "AbstractFilter_5", "isc-iscb-platform-core", new Object[0]), Json.toString(values))
					+ String.format(ResManager.loadKDString("；比较条件值：%s", "AbstractFilter_6", "isc-iscb-platform-core", new Object[0]), Json.toString(candidates)));
		}
		
		if(values.length == 0) {
			return filter(values, candidates);
		}

		// Recursion stops at the first level whose elements are not arrays; that level, or an
		// empty array, is filtered pair by pair.
		if(!(values[0] instanceof Object[])) {
			return filter(values, candidates);
		}
		
		Object[] result = new Object[values.length];
		for(int i = 0; i < values.length; i++) {
			result[i] = scan((Object[])values[i], (Object[])candidates[i]);
		}
		return result;
	}

	protected final boolean isExpected(Object candidate) {
		// Comparison is on string forms, so a candidate matches when its text equals any expected
		// value.
		String s = D.s(candidate);
		for(String e : expected) {
			if(StringUtil.equals(s, e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Overwrites each value in place with the result for its candidate and returns the same array.
	 */
	protected Object filter(Object[] values, Object[] candidates) {
		for(int i = 0; i < candidates.length; i++) {
			values[i] = filter(values[i], candidates[i]);
		}
		return values;
	}

	@Override
	public final RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}

	protected Object filter(Object value, Object candidate) {
		throw new UnsupportedOperationException(ResManager.loadKDString("不能用于表头取值。", "AbstractFilter_3", "isc-iscb-platform-core", new Object[0])); // 不能用于表头取值。
	}

}
