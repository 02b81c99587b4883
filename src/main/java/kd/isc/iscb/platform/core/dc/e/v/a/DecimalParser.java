/*
 * Per-value conversion to a number: values for which D.s gives null map to null before D.n is ever
 * called.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import kd.isc.iscb.util.dt.D;

/**
 * decimal：转为数值
 */
public class DecimalParser extends AbstractParser {

	@Override
	protected Object parse(Object value) {
		return D.s(value) == null ? null : D.n(value);
	}
}
