/*
 * Writes a decimal field through D.n and copies the stored value into the map unchanged on read.
 * Its schema entry is decimal, with primary-key, nullable and label values taken from the
 * FieldProp given at construction.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.isc.iscb.util.dt.D;

/**
 * 小数字段：值按BigDecimal转换
 */
public class DecimalPropSetter implements Setter {

	private FieldProp prop;

	public DecimalPropSetter(FieldProp prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// Both null and the empty string store null without calling D.n, so a blank input clears
		// the field; any other value, including "  ", is passed to D.n.
		object.set(property, value == null || "".equals(value) ? null : D.n(value));
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		map.put(property, obj.get(property));
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "decimal");
		map.put("is_primary_key", prop.isPrimaryKey());
		// A must-input field reports is_nullable false; an optional one reports true.
		map.put("is_nullable", !prop.isMustInput());
		map.put("label", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
	}
}
