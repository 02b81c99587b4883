package kd.isc.iscb.platform.core.dc.e.v.a;

import kd.isc.iscb.util.dt.D;

/**
 * string：转为字符串
 */
public class StringParser extends AbstractParser {

	@Override
	protected Object parse(Object value) {
		return D.s(value);
	}
}
