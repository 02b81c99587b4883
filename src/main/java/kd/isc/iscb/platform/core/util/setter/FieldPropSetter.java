/*
 * Handles plain scalar fields: values are written and read without conversion. The schema reports
 * whether the field is the primary key, whether it is nullable, a data type derived from the Java
 * property type through CommonUtil.formatDataType, and a label.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.FieldProp;
import kd.isc.iscb.platform.core.util.CommonUtil;

public class FieldPropSetter implements Setter {

	private FieldProp fieldProp;
	
	public FieldPropSetter(FieldProp fieldProp) {
		this.fieldProp = fieldProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		object.set(property, value);
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object val = obj.get(property);
		map.put(property, val);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("is_primary_key", fieldProp.isPrimaryKey());
		map.put("is_nullable", !fieldProp.isMustInput());
		map.put("data_type", CommonUtil.formatDataType(fieldProp.getPropertyType().getSimpleName()));

		// The name "id" is matched case-insensitively. Such a field is labelled "ID", or gets the
		// localized entry-id label when its parent is an EntryType, and is always reported as
		// non-nullable regardless of isMustInput.
		if ("id".equalsIgnoreCase(fieldProp.getName())) {
			map.put("label", "ID");
			if (fieldProp.getParent() instanceof EntryType) {
				map.put("label", ResManager.loadKDString("分录id", "FieldPropSetter_0", "isc-iscb-platform-core"));
			}
			map.put("is_nullable", false);
		} else {
			// When there is no display name, the field name is used as the label.
			map.put("label", fieldProp.getDisplayName() == null ? fieldProp.getName() : fieldProp.getDisplayName().toString());
		}
	}
	
}
