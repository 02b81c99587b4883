/*
 * Defines how one kind of entity property is written from an incoming value, read back into a map,
 * described in a schema map, and copied into a requirements map. Defaults are provided for the
 * requirements step and for a map-aware setObjValue.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public interface Setter {
	void setObjValue(DynamicObject object, String property, Object value);

	default void setObjValue(DynamicObject object, String property, Object value,
			Map<String, Object> map) {
		// The extra map is ignored by default, and the call goes to the three-argument form.
		setObjValue(object, property, value);
	}

	void setMapValue(Map<String, Object> map, Map<String, Object> map2, String property, DynamicObject obj);

	void setSchema(Map<String, Object> map, String parentEntityName, String property);

	default void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> locRequires) {
		Object value = locRequires.get(property);
		// Plain fields reject a Map value with IllegalArgumentException; any other value, null
		// included, is copied under the property name.
		if (value instanceof Map) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("属性（%1$s）取数字段格式不正确，该字段是普通字段，不能接受当前的设置：%2$s",
							"Setter_2", "isc-iscb-platform-core", new Object[0]), new Object[] { property, value }));
		}
		dbRequires.put(property, value);
	}
}
