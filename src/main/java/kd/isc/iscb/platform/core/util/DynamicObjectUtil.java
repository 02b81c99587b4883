/*
 * Converts between maps and platform dynamic objects. map2Object loads the existing record when
 * the map's id is already in the database, otherwise creates a new one, then copies matching map
 * entries onto it through per-property setters from PropSetterFactory. object2Map goes the other
 * way, producing $id and $pk plus each property's value, optionally limited to the keys in
 * requires. objectCollection2List applies the full conversion to every element.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.except.IscBizException;

public final class DynamicObjectUtil {
	
	public static DynamicObject map2Object(String entity, Map<String, Object> data) {
		MainEntityType parentEntityType = EntityMetadataCache.getDataEntityType(entity);
		DynamicObject obj = null;
		// The record is loaded only when id is non-null and inDb finds it; an unknown id falls
		// through to a new object.
		if(data.get("id") != null && inDb(data.get("id"), entity)) {
			obj = BusinessDataServiceHelper.loadSingle(data.get("id"), entity);
		}
		if(obj == null) {
			obj = BusinessDataServiceHelper.newDynamicObject(entity);
		}
		return setDynamicObjectValues(obj, parentEntityType.getProperties(), data);
	}
	
    public static boolean inDb(Object id, String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // The id is converted to the type the entity's id field expects before querying.
        Object newVal = RetrieveData.cast(entityType, "id", id);
        QFilter qFilter = new QFilter("id", "=", newVal);
        return QueryServiceHelper.exists(entityName, new QFilter[]{qFilter});
    }
	
	public static DynamicObject setDynamicObjectValues(DynamicObject obj, DataEntityPropertyCollection propertyCollection,
			Map<String, Object> map) {
		for (IDataEntityProperty property : propertyCollection) {
			String propName = property.getName();
			// Only properties whose names are keys are set, and a key mapped to null is still
			// passed to the setter. Map keys that name no property are ignored.
			if (!map.containsKey(propName)) {
				continue;
			}
			Object val = map.get(propName);
			Setter setter = PropSetterFactory.createSetter(property);
			// Any setter failure is rethrown as IscBizException naming the field, the value and
			// the cause message.
			try {
				setter.setObjValue(obj, propName, val, map);
			} catch (Exception e) {
                StringBuilder str = new StringBuilder();
                str.append(String.format(ResManager.loadKDString("给字段%1$s赋值%2$s出错，原因：%3$s", "DynamicObjectUtil_5", "isc-iscb-platform-core", new Object[0]), propName,val,
                        e.getMessage()));
                throw new IscBizException(str.toString(), e);
			}
		}
		return obj;
	}

    public static Map<String, Object> object2Map(DynamicObject dynamicObject, Map<String, Object> requires) {
        // A null or empty requires falls back to converting every property.
        if (null == requires || requires.isEmpty()) {
            return object2Map(dynamicObject);
        }
        Map<String, Object> objectMap = new HashMap<>();
        if (dynamicObject != null) {
            // $pk is always the literal "id", whatever the key field is called.
            objectMap.put("$id", dynamicObject.getPkValue());
            objectMap.put("$pk", "id");
            DataEntityPropertyCollection dynamicObjects = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : dynamicObjects) {
                String name = property.getName();
                // Properties missing from requires are skipped, and one named multilanguagetext is
                // always skipped.
                if (!requires.containsKey(name) || "multilanguagetext".equals(name)) {
                    continue;
                }
                Setter setter = PropSetterFactory.createSetter(property);
                try {
                    setter.setMapValue(objectMap, requires, name, dynamicObject);
                } catch (Exception e) {
                    throw new IscBizException(String.format(ResManager.loadKDString("给map字段%s赋值出错!", "DynamicObjectUtil_7", "isc-iscb-platform-core", new Object[0]), name), e);
                }
            }
        }
        return objectMap;
    }

    public static List<Map<String, Object>> objectCollection2List(DynamicObjectCollection collection) {
        // Null or empty input returns an immutable empty list, so callers cannot add to it.
        if (collection == null || collection.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> mappings = new ArrayList<>(collection.size());
        for (DynamicObject o : collection) {
            mappings.add(object2Map(o));
        }
        return mappings;
    }
	public static Map<String, Object> object2Map(DynamicObject o) {
		Map<String, Object> objectMap = new HashMap<>();
		// A null object yields an empty, mutable map with no $id.
		if (o != null) {
			objectMap.put("$id", o.getPkValue());
			objectMap.put("$pk", "id");
			DataEntityPropertyCollection dynamicObjects = o.getDataEntityType().getProperties();
			for (IDataEntityProperty property : dynamicObjects) {
				String name = property.getName();
				if ("multilanguagetext".equals(name)) {
					continue;
				}
				Setter setter = PropSetterFactory.createSetter(property);
				try {
					// A null requires tells the setter to convert the property without a key
					// filter.
					setter.setMapValue(objectMap, null, name, o);
				} catch (Exception e) {
					throw new IscBizException(String.format(ResManager.loadKDString("给map字段%s赋值出错!", "DynamicObjectUtil_7", "isc-iscb-platform-core",new Object[0]), name), e);
				}
			}
		}
		return objectMap;
	}
	
}
