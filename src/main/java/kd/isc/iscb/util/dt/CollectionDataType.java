/*
 * List type. narrow turns a JSON array string, a Collection, a non-byte array or a single value
 * into a TypedArray, narrowing every element with the element type. forSave passes elements back
 * through the element type's forSave into a plain ArrayList.
 */
package kd.isc.iscb.util.dt;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.isc.iscb.util.misc.Json;

/**
 * 列表类型：元素逐个按元素类型收窄，结果为 TypedArray。单个值视为只有一个元素的列表，
 * 以“[”开头的字符串按 JSON 数组解析。
 */
public class CollectionDataType implements DataType {

	private final DataType elementType;

	public CollectionDataType(DataType elementType) {
		this.elementType = elementType;
	}

	public DataType getElementType() {
		return elementType;
	}

	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		Object value = outerValue;
		// Only strings whose trimmed form starts with '[' are parsed as JSON, so "[1,2]" gives two
		// elements while "1,2" stays one element.
		if (value instanceof String && ((String) value).trim().startsWith("[")) {
			value = Json.toObject((String) value);
		}
		if (value instanceof Collection) {
			Collection<?> c = (Collection<?>) value;
			TypedArray array = new TypedArray(elementType, c.size());
			for (Object item : c) {
				array.add(elementType.narrow(item));
			}
			return array;
		}
		// A byte[] is kept as one binary value rather than split into bytes.
		if (value.getClass().isArray() && !(value instanceof byte[])) {
			int n = Array.getLength(value);
			TypedArray array = new TypedArray(elementType, n);
			for (int i = 0; i < n; i++) {
				array.add(elementType.narrow(Array.get(value, i)));
			}
			return array;
		}
		// Any other value, such as 5, becomes a one-element list holding the narrowed value.
		TypedArray array = new TypedArray(elementType, 1);
		array.add(elementType.narrow(value));
		return array;
	}

	@Override
	public Object forSave(Object innerValue) {
		// A value that is not a Collection, including an array, is saved as a single element and
		// is not wrapped in a list.
		if (!(innerValue instanceof Collection)) {
			return innerValue == null ? null : elementType.forSave(innerValue);
		}
		Collection<?> c = (Collection<?>) innerValue;
		List<Object> list = new ArrayList<Object>(c.size());
		for (Object item : c) {
			list.add(elementType.forSave(item));
		}
		return list;
	}

	@Override
	public String toString() {
		return elementType + "[]";
	}
}
