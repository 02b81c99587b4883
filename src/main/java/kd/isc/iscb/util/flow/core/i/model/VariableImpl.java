/*
 * Immutable variable definition that also converts raw values to the variable's type and produces
 * the starting value for a new flow instance.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * 流程变量定义的实现，由 VariableBuilder 在流程定义结束时生成。
 */
public class VariableImpl implements Variable {

	private final String id;
	private final String name;
	private final String title;
	private final DataType type;
	private final Object initValue;
	private final Map<String, Object> attributes;

	public VariableImpl(String id, String name, String title, DataType type, Object initValue,
			Map<String, Object> attributes) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.type = type;
		this.initValue = initValue;
		this.attributes = attributes;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public DataType getType() {
		return type;
	}

	@Override
	public Object getInitValue() {
		return initValue;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public boolean isArray() {
		return type instanceof CollectionDataType;
	}

	/** 按变量类型转换取值 */
	public Object narrow(Object value) {
		// Null values and untyped variables pass through unchanged; otherwise conversion is left
		// to the DataType.
		if (value == null || type == null) {
			return value;
		}
		return type.narrow(value);
	}

	/** 新流程实例中变量的初始值：缺省值按逗号拆成的数组，单值变量取第一个 */
	public Object newValue() {
		Object v = initValue;
		if (v == null) {
			return null;
		}
		if (v instanceof Object[]) {
			Object[] array = (Object[]) v;
			if (isArray()) {
				// Copied into an ArrayList because Arrays.asList is fixed-size and backed by the
				// shared default array; each instance gets its own list.
				v = new ArrayList<Object>(Arrays.asList(array));
			} else {
				// A single-valued variable takes the first element, so a default of {"a","b"}
				// yields "a" and an empty array yields null.
				v = array.length == 0 ? null : array[0];
			}
		} else if (v instanceof Collection) {
			// Collection defaults are copied too, so instances never share one list object.
			v = new ArrayList<Object>((Collection<?>) v);
		}
		return narrow(v);
	}

	@Override
	public String toString() {
		return name;
	}
}
