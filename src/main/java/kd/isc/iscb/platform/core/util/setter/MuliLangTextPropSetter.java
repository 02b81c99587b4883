/*
 * Handles a multi-language text field. The value is passed unchanged to DynamicObject.set on write
 * and read back through getString. Its schema entry is always string, with nullability from the
 * metadata and no primary-key flag.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * 多语言文本字段：值为字符串时设置当前语言的文本，为Map时按语言设置各文本；取值时取当前语言的文本
 */
public class MuliLangTextPropSetter implements Setter {

	private MuliLangTextProp prop;

	public MuliLangTextPropSetter(MuliLangTextProp prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		object.set(property, value);
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		// getString is used instead of get, so the map receives a string rather than the stored
		// object.
		map.put(property, obj.getString(property));
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "string");
		map.put("is_nullable", !prop.isMustInput());
		map.put("label", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
	}
}
