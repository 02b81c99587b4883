package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

/**
 * null_if(值) 或 null_if({值1,值2})：等于给定值时转为空值
 */
public class NullIf implements Aggregation {

	private final String[] values;

	public NullIf(String property, String aggr/* null_if(xxx) */) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		String s = aggr.substring(i + 1, j).trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);
		}
		String[] array = s.split(",");
		for (int k = 0; k < array.length; k++) {
			array[k] = array[k].trim();
		}
		this.values = array;
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (value instanceof Object[]) {
			Object[] list = (Object[]) value;
			Object[] result = new Object[list.length];
			for (int i = 0; i < list.length; i++) {
				result[i] = calc(list[i], src);
			}
			return result;
		}
		String s = D.s(value);
		for (String v : values) {
			if (v.equals(s) || (v.isEmpty() && s == null)) {
				return null;
			}
		}
		return value;
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}
}
