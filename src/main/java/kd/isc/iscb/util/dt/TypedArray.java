/*
 * ArrayList that records the element DataType used to narrow its contents, so later code can get
 * the element type without inspecting any element.
 */
package kd.isc.iscb.util.dt;

import java.util.ArrayList;

/**
 * 带元素类型的列表：列表类型（CollectionDataType）收窄后的值。
 */
public class TypedArray extends ArrayList<Object> {

	private static final long serialVersionUID = -3179426402219864016L;

	private final DataType elementType;

	public TypedArray(DataType elementType, int initialCapacity) {
		super(initialCapacity);
		this.elementType = elementType;
	}

	public DataType getElementType() {
		return elementType;
	}
}
