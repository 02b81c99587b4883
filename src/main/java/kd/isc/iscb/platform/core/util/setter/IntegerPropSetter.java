/*
 * Writes an integer field after passing the value through D.i and copies the stored value into the
 * map unchanged on read. Its schema entry is integer, with primary-key, nullable and label values
 * read from the IntegerProp metadata.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.IntegerProp;
import kd.isc.iscb.util.dt.D;

/**
 * 整数字段：值按int转换，空值为0
 */
public class IntegerPropSetter implements Setter {

	private IntegerProp prop;

	public IntegerPropSetter(IntegerProp prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		object.set(property, D.i(value));
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		map.put(property, obj.get(property));
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "integer");
		map.put("is_primary_key", prop.isPrimaryKey());
		// is_nullable is the negation of isMustInput, so a field marked must-input reports false.
		map.put("is_nullable", !prop.isMustInput());
		map.put("label", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
	}
}
