/*
 * Fallback setter that stores and reads values unchanged. Its schema type comes from the
 * property's Java type: CommonUtil.formatDataType receives the class's simple name, or the type is
 * "string" when the property reports no type.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.isc.iscb.platform.core.util.CommonUtil;

/**
 * 其他属性：原样赋值、取值
 */
public class GeneralValuePropSetter implements Setter {

	private IDataEntityProperty prop;

	public GeneralValuePropSetter(IDataEntityProperty prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		object.set(property, value);
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		map.put(property, obj.get(property));
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		Class<?> type = prop.getPropertyType();
		// getSimpleName drops the package, so java.math.BigDecimal is passed on as "BigDecimal".
		map.put("data_type", type == null ? "string" : CommonUtil.formatDataType(type.getSimpleName()));
		// The label is the display name's string form, or the property name when none is set.
		map.put("label", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
	}
}
