/*
 * Aggregation that averages the non-null elements of an array; it cannot be combined with value
 * conversion rules.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

/**
 * avg：对分录的非空值求平均
 */
public class Avg implements Aggregation {

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (!(value instanceof Object[])) {
			// A single non-array value is returned through D.n as its own average.
			return D.n(value);
		}
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		for (Object v : (Object[]) value) {
			if (v != null) {
				sum = sum.add(D.n(v));
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		// Division keeps ten decimal places, rounds half-up, then strips trailing zeros: [1, 2,
		// null] gives 1.5 and [1, 2, 2] gives 1.6666666667. Arrays with no non-null elements give
		// null.
		return sum.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP).stripTrailingZeros();
	}

	@Override
	public RunAt runAt() {
		return RunAt.WITHOUT_VALUE_CONVER;
	}
}
