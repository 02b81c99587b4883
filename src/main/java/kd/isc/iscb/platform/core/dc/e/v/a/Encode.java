/*
 * Per-value Base64 encoding through EncodeFunction.encode; it cannot be combined with value
 * conversion rules.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

/**
 * encode：把文本编码为 Base64
 */
public class Encode extends AbstractParser {

	@Override
	protected Object parse(Object value) {
		return EncodeFunction.encode(value);
	}

	@Override
	public RunAt runAt() {
		return RunAt.WITHOUT_VALUE_CONVER;
	}
}
