/*
 * Sets a reference-to-bill property from a condition map or an id, or to null, and describes the
 * field as a REF pointing at the bill entity. The bill entity id is passed to the parent
 * constructor, and the inherited entity field names the type loaded by getDynamicObjectType.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.RefBillProp;
import kd.isc.iscb.platform.core.proxy.BusinessDataServiceHelperProxy;
import kd.isc.iscb.util.dt.D;

public class RefBillPropSetter extends AbstractComplexPropSetter {
	private RefBillProp refBillProp;

	public RefBillPropSetter(RefBillProp refBillProp) {
		super(refBillProp.getBillEntityId());
		this.refBillProp = refBillProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		if (value == null) {
			object.set(property, null);
			return;
		}

		// Maps go to the inherited setMapRefs; for other values, a null result from D.s clears the
		// property instead of loading.
		if (value instanceof Map) {
			Map<String, Object> keys = (Map<String, Object>) value;
			setMapRefs(object, property, keys);
		} else {
			if (D.s(value) == null) {
				object.set(property, null);
			} else {
				DynamicObjectType type = getDynamicObjectType(entity);
				// The value is used as the primary key for a single load of the bill type, and the
				// result is stored as is.
				DynamicObject dynamicObject = BusinessDataServiceHelperProxy.loadSingle(value, type);
				object.set(property, dynamicObject);
			}
		}
	}

	@Override
	protected DynamicObjectType getDynamicObjectType(String entity) {
		return EntityMetadataCache.getDataEntityType(entity);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		// The label uses the display name's locale value.
		map.put("data_type", "REF");
		map.put("data_schema", this.refBillProp.getBillEntityId());
		map.put("is_nullable", !this.refBillProp.isMustInput());
		map.put("label", this.refBillProp.getDisplayName().getLocaleValue());
	}
}
