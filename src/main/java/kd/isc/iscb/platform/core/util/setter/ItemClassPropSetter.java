/*
 * Handles a multi-category basedata property whose target entity is named by a separate type
 * field. To write, it reads the type from the incoming data map under typePropName and hands off
 * to a BasedataPropSetter built for that type; the three-argument setObjValue is refused. To read,
 * it emits the pk, a map of requested fields, or a record loaded by id from the entity named in
 * the type field.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 多类别基础资料
 */
public class ItemClassPropSetter implements Setter {
	private ItemClassProp baseData;
	
	private String typePropName; // 类型字段名
	
	public ItemClassPropSetter(ItemClassProp baseData) {
		this.baseData = baseData;
		this.typePropName = baseData.getTypePropName();
		// The constructor fails at once if the property has no type field, since every later call
		// reads that field.
		Assert.notNull(typePropName, String.format(ResManager.loadKDString("多类别基础资料%s关联属性不能为空", "ItemClassPropSetter_7", "isc-iscb-platform-core"), baseData.getName()));
	}
	
	@Override
	public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
		String classType = D.s(data.get(typePropName));
		// A null type is accepted only when the value is also null, and both are then passed on to
		// the delegate.
		if(classType == null && value != null) {
			throw new IscBizException(String.format(ResManager.loadKDString("多类别基础资料%s类型字段未赋值，请检查.", "ItemClassPropSetter_8", "isc-iscb-platform-core"), typePropName));
		}
		// A new delegate is built on each call because the target entity can differ per record.
		BasedataPropSetter setter = new BasedataPropSetter(this.baseData, classType);
		setter.setObjValue(object, property, value);
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		throw new UnsupportedOperationException(ResManager.loadKDString("请调用setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data)方法.", "ItemClassPropSetter_3", "isc-iscb-platform-core"));
	}
	
	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		// Three cases: a null value gives null; a loaded DynamicObject gives its pk, or a field
		// map when requires asks for one; any other value is treated as an id and resolved through
		// loadRefValue.
		Object value = obj.get(property);
		String classType = D.s(obj.get(typePropName));
		if (value == null) {
			map.put(property, null); 
		} else if (value instanceof DynamicObject) {
			if (CollectionUtils.isEmpty(requires) || !(requires.get(property) instanceof Map)) {
				map.put(property, ((DynamicObject)value).getPkValue());
				return;
			} 
			
			map.put(property, DynamicObjectUtil.object2Map((DynamicObject) value, (Map<String, Object>) requires.get(property)));
		} else {
			map.put(property, loadRefValue(classType, value, requires == null ? null : requires.get(property)));
		}
	}

	@SuppressWarnings("unchecked")
	private Object loadRefValue(String classType, Object id, Object requireFields) {
		if (CommonUtil.isEmpty(id)) {
			return null;
		}
		
		if (requireFields instanceof Map) {
			if(classType == null) {
				Map<String, Object> data = new HashMap<String, Object>(8);
				data.put("id", id);
				return data;
			}
			String fields = SQLUtil.toPlainRequires(classType, null, (Map<String, Object>) requireFields);
			DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(id, classType, fields);
			if (ref == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("根据id（%1$s）未能查询到实体对象（%2$s）的数据!", "ItemClassPropSetter_9", "isc-iscb-platform-core"), id, classType));
			}
			return DynamicObjectUtil.object2Map(ref, (Map<String, Object>) requireFields);
		}
		
		return id;
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		String s = baseData.getTypePropName();
		// The type field name is part of the data type. Example: a type field "group" gives
		// "REF?(group)".
		map.put("data_type", "REF?(" + s + ")");
		map.put("is_nullable", !baseData.isMustInput());
		map.put("label", baseData.getDisplayName().toString());

	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		Object value = requires.get(property);
		if (value != null) {
			dbRequires.put(property, 1);
		}
	}
}
