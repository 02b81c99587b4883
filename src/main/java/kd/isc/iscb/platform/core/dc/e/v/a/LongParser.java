package kd.isc.iscb.platform.core.dc.e.v.a;

import kd.isc.iscb.util.dt.D;

/**
 * long：转为长整数
 */
public class LongParser extends AbstractParser {

	@Override
	protected Object parse(Object value) {
		return D.s(value) == null ? null : Long.valueOf(D.l(value));
	}
}
