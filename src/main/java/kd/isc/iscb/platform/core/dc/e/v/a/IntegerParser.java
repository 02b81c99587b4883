package kd.isc.iscb.platform.core.dc.e.v.a;

import kd.isc.iscb.util.dt.D;

/**
 * int：转为整数
 */
public class IntegerParser extends AbstractParser {

	@Override
	protected Object parse(Object value) {
		return D.s(value) == null ? null : Integer.valueOf(D.i(value));
	}
}
