/*
 * Writes a boolean field of a DynamicObject after passing the value through D.x, reads it back
 * with getBoolean into the map, and describes it in a schema map as a boolean labelled with the
 * property name.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * 布尔字段：值按布尔转换（true/1/是等为真）
 */
public class BooleanPropSetter implements Setter {

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		object.set(property, D.x(value));
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		map.put(property, obj.getBoolean(property));
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "boolean");
		// Unlike the metadata-backed setters, nullability is fixed to false and no primary-key
		// flag or display name is written.
		map.put("is_nullable", false);
		map.put("label", property);
	}
}
