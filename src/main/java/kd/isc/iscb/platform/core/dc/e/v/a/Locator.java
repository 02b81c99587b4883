package kd.isc.iscb.platform.core.dc.e.v.a;

/**
 * [字段=值] 或 [字段={值1,值2}]：取分录中第一个满足条件的行的值
 */
public class Locator extends AbstractFilter {

	public Locator(String property, String aggr) {
		super(property, aggr);
	}

	@Override
	protected Object filter(Object[] values, Object[] candidates) {
		for (int i = 0; i < candidates.length; i++) {
			if (isExpected(candidates[i])) {
				return values[i];
			}
		}
		return null;
	}
}
