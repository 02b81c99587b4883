/*
 * Wraps a DynamicObject as a read-only script context. Reads return property values, with a nested
 * DynamicObject wrapped again so scripts can chain property access, and every write is refused.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.context.Context;

/**
 * 把 DynamicObject 包装为脚本可访问的对象（脚本中以 obj.属性名 读取），只读
 */
public class DynamicObjectContext implements Context {

	private final DynamicObject obj;

	public DynamicObjectContext(DynamicObject obj) {
		this.obj = obj;
	}

	public DynamicObject getDynamicObject() {
		return obj;
	}

	/**
	 * 读取对象的属性，属性为 DynamicObject 时包装为 DynamicObjectContext 以便脚本继续访问
	 */
	public static Object get(DynamicObject obj, String property) {
		// A null object or an unknown property yields null rather than an exception.
		if (obj == null || !obj.containsProperty(property)) {
			return null;
		}
		Object value = obj.get(property);
		// Only a direct DynamicObject value is wrapped; any other value is returned unchanged.
		if (value instanceof DynamicObject) {
			return new DynamicObjectContext((DynamicObject) value);
		}
		return value;
	}

	@Override
	public Object get(String property) {
		return get(obj, property);
	}

	@Override
	public boolean set(String property, Object value) {
		return false;
	}

	@Override
	public boolean contains(String property) {
		// Uses the same null and containsProperty checks as get, so contains is true exactly when
		// get can find the property.
		return obj != null && obj.containsProperty(property);
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" when no object is wrapped.
		return String.valueOf(obj);
	}
}
