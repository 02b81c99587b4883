/*
 * Per-value Base64 decoding through DecodeFunction.decode; it cannot be combined with value
 * conversion rules.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

/**
 * decode：把 Base64 解码为文本
 */
public class Decode extends AbstractParser {

	@Override
	protected Object parse(Object value) {
		return DecodeFunction.decode(value);
	}

	@Override
	public RunAt runAt() {
		return RunAt.WITHOUT_VALUE_CONVER;
	}
}
