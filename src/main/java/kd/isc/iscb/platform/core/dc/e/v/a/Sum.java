package kd.isc.iscb.platform.core.dc.e.v.a;

import java.math.BigDecimal;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

/**
 * sum：对分录的值求和
 */
public class Sum implements Aggregation {

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (!(value instanceof Object[])) {
			return D.n(value);
		}
		BigDecimal sum = BigDecimal.ZERO;
		for (Object v : (Object[]) value) {
			if (v != null) {
				sum = sum.add(D.n(v));
			}
		}
		return sum;
	}

	@Override
	public RunAt runAt() {
		return RunAt.WITHOUT_VALUE_CONVER;
	}
}
