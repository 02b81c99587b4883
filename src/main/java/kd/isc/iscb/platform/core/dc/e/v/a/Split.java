package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;
import java.util.regex.Pattern;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

/**
 * split(分隔符)：把文本按分隔符拆成多个值（可映射到分录）
 */
public class Split implements Aggregation {

	private final String separator;

	public Split(String aggr/* split(xxx) */) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		String s = aggr.substring(i + 1, j);
		this.separator = s.isEmpty() ? "," : s;
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			Object[] result = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = calc(values[i], src);
			}
			return result;
		}
		String s = D.s(value);
		if (s == null) {
			return new Object[0];
		}
		String[] parts = s.split(Pattern.quote(separator));
		Object[] result = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = parts[i].trim();
		}
		return result;
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}
}
