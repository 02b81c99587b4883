/*
 * Leaves every value untouched; narrow is overridden so that null and blank strings pass through
 * unchanged as well.
 */
package kd.isc.iscb.util.dt.i;

/**
 * 未知类型：值原样保留，不做转换。
 */
public class UnknownType extends AbstractSimpleDataType {

	public UnknownType() {
		super("unknown");
	}

	@Override
	public Object narrow(Object outerValue) {
		return outerValue;
	}

	@Override
	protected Object convert(Object value) {
		return value;
	}
}
