package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

/**
 * join(分隔符)：把分录的非空值用分隔符连接成文本，缺省分隔符是逗号
 */
public class Join implements Aggregation {

	private final String separator;

	public Join(String aggr/* join(xxx) */) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		String s = i >= 0 && j > i ? aggr.substring(i + 1, j) : "";
		this.separator = s.isEmpty() ? "," : s;
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (!(value instanceof Object[])) {
			return D.s(value);
		}
		StringBuilder sb = new StringBuilder();
		for (Object v : (Object[]) value) {
			String s = D.s(v);
			if (s != null) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}
}
