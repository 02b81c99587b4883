/*
 * Base for scalar types. narrow filters out null and blank strings, so convert in subclasses only
 * sees non-null, non-blank input. forSave returns values unchanged.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.DataType;

/**
 * 简单（标量）数据类型的基类：null 和空白字符串收窄为 null，其余交给 convert；保存时原样使用。
 */
public abstract class AbstractSimpleDataType implements DataType {

	private final String name;

	protected AbstractSimpleDataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		// A string of spaces narrows to null rather than reaching convert; for the integer type, '
		// ' gives null, not 0.
		if (outerValue instanceof String && ((String) outerValue).trim().isEmpty()) {
			return null;
		}
		return convert(outerValue);
	}

	/** 把非空的外部值转换为本类型的值 */
	protected abstract Object convert(Object value);

	@Override
	public Object forSave(Object innerValue) {
		return innerValue;
	}

	@Override
	public String toString() {
		return name;
	}
}
