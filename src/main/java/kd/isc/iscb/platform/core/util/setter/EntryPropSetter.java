/*
 * Synchronizes an entry's child rows with a list of row maps and reads them back. setObjValue
 * merges the input into the existing collection: rows whose id matches are updated in place, rows
 * with an unknown id or no id are appended, and existing rows not mentioned are removed.
 * setMapValue converts each row with the property's nested selection and always includes id.
 * setRequiresMap insists on a nested selection and passes it to
 * BasedataPropSetter.recursiveSetValue with the entry's item type.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class EntryPropSetter implements Setter {

	private EntryProp entryProp;
	
	public EntryPropSetter(EntryProp entryProp) {
		this.entryProp = entryProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		EntityType type = (EntityType) entryProp.getItemType();
		// The collection is looked up by the item type's name, not by the property argument.
		DynamicObjectCollection dCollection = object.getDynamicObjectCollection(type.getName());
		// A null value clears every row, and any value that is not a List raises IscBizException.
		if(value == null) {
			dCollection.clear();
		} else if(value instanceof List) {
			setEntryValues(object, property, (List<Map<String, Object>>)value, type, dCollection);
			return;
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("分录属性: %1$s 的值必须为集合。值: %2$s", "EntryPropSetter_7", "isc-iscb-platform-core"), property, value));
		}

	}

	/**
	 * Every existing row starts in mappings, keyed by the string form of its primary key, and each
	 * matched row is taken out. Example: existing rows 1, 2, 3 and input [{"id": 2}, {"id": 9},
	 * {}] update row 2, append a row with id 9 and a row without an id, and remove rows 1 and 3.
	 */
	private void setEntryValues(DynamicObject object, String property, List<Map<String, Object>> value, EntityType type, DynamicObjectCollection dCollection) {
		// 保存原有所有的
		Map<String, DynamicObject> mappings = new HashMap<String, DynamicObject>();
		for(DynamicObject o : dCollection) {
			// 分录id不可能为null
			mappings.put(o.getPkValue().toString(), o);
		}
		for (Map<String,Object> tempMap : value) {
			Object id = tempMap.get("id");
			if(id != null) {
				DynamicObject existObj = getExistDynamicObject(dCollection, id);
				if (existObj != null) {
					mappings.remove(existObj.getPkValue().toString());
					DynamicObjectUtil.setDynamicObjectValues(existObj, type.getProperties(), tempMap);
					continue;
				}
				DynamicObject newObject = new DynamicObject(type);
				// The caller's id is kept on the new row. Because the row joins the collection at
				// once, a later map in the same input with the same id updates this row.
				newObject.set("id", id);// 使用传入的id
				newObject = DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap);
				dCollection.add(newObject);
			} else {
				DynamicObject newObject = new DynamicObject(type);
				newObject = DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap);
				dCollection.add(newObject);
			}
		}
		// Removal waits until after the loop, so lookups during the loop still see every original
		// row.
		for (DynamicObject r : mappings.values()) {
			dCollection.remove(r);
		}
		object.set(property, dCollection);
	}

	/**
	 * Ids are compared as strings, so a numeric 5 matches a stored "5".
	 */
	public DynamicObject getExistDynamicObject(DynamicObjectCollection dCollection, Object id) {
    	for (DynamicObject obj : dCollection) {
            if(obj.getString("id").equals(id.toString())) {
                return obj;
            }
        }
        return null;
    }

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection(entryProp);
		List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
		Map<String, Object> childSelectors =new HashMap<String, Object>();
		// With a selection, the nested map at requires[property] is used and "id" is added to that
		// caller-owned map itself. Without a selection, an empty selector map is passed for every
		// row.
		if(requires != null && !requires.isEmpty()) {
			childSelectors = (Map) requires.get(property);
			// 分录始终带上id
			childSelectors.put("id", "1");
		}
		for (DynamicObject object : dynamicObjectCollection) {
			objects.add(DynamicObjectUtil.object2Map(object, childSelectors));
		}
		map.put(property, objects);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "ENTRIES");
		// Nested names such as "bill.entry" are trimmed to "bill", so the hash is based on the
		// top-level entity.
		int i = parentEntityName.indexOf('.');
		if(i > 0) {
			parentEntityName = parentEntityName.substring(0, i);
		}
		map.put("data_schema", Hash.mur32(parentEntityName + "." + entryProp.getName())); //使用parentEntityName来做结构哈希计算
		map.put("is_nullable", !entryProp.isEntryMustInput());
		// A display name containing the literal "单据" is replaced by the generic localized entry
		// label.
		if (entryProp.getDisplayName().toString().contains("单据")) {
			map.put("label", ResManager.loadKDString("分录", "EntryPropSetter_3", "isc-iscb-platform-core"));
		} else {
			map.put("label", entryProp.getDisplayName().toString());
		}

	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		IDataEntityType type = entryProp.getItemType();
		Object value = requires.get(property);
		if(value != null) {
			// A bare entry name without sub-fields is rejected with IllegalArgumentException, and
			// a null selector adds nothing.
			if(!(value instanceof Map)) {
				String text = String.format(ResManager.loadKDString("分录“%1$s”的取值不能仅指定分录名称，正确的设置格式是“%2$s.分录字段名”，例如：%3$s.id。",
						"EntryPropSetter_8", "isc-iscb-platform-core"), property, property, property);
				throw new IllegalArgumentException(text);
			}
			BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<String, Object>) value);
		}
	}
}
