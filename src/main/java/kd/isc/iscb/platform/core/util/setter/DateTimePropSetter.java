/*
 * Writes a date-time field after passing the value through D.t and copies the stored value into
 * the map unchanged on read. Its schema entry is datetime, with primary-key, nullable and label
 * values read from the DateTimeProp given at construction.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.isc.iscb.util.dt.D;

/**
 * 日期时间字段：值按日期时间转换
 */
public class DateTimePropSetter implements Setter {

	private DateTimeProp prop;

	public DateTimePropSetter(DateTimeProp prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		object.set(property, D.t(value));
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		map.put(property, obj.get(property));
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "datetime");
		map.put("is_primary_key", prop.isPrimaryKey());
		// is_nullable is the negation of isMustInput, so a must-input field reports false.
		map.put("is_nullable", !prop.isMustInput());
		// Label is the display name's string form, or the metadata name when no display name is
		// set.
		map.put("label", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
	}
}
