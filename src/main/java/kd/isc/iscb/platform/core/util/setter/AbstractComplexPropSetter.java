/*
 * Resolves incoming key maps into loaded records of a referenced entity and writes them onto a
 * DynamicObject, and turns such references back into plain map values. setMapRefs tries three
 * lookups in turn: by the "id" key alone, then by the remaining field/value pairs, then by the
 * "$default" value used as an id. Each lookup goes through queryByCondition, which builds equality
 * filters and loads one record using the record type that the subclass returns from
 * getDynamicObjectType. The entity field, set at construction, names the referenced entity for
 * every lookup, for setRequiresMap and for subclasses.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.proxy.BusinessDataServiceHelperProxy;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public abstract class AbstractComplexPropSetter implements Setter {
    /**
     * Name of the referenced entity; it is passed to the metadata cache and to every load.
     */
    protected String entity;

    public AbstractComplexPropSetter(String entity) {
        this.entity = entity;
    }

    protected abstract DynamicObjectType getDynamicObjectType(String entity);

    /**
     * Returns true only when every value is null or the empty string, so {} and {"a": "", "b":
     * null} both count as empty; a single non-blank value makes it false.
     */
    protected boolean isEmptyMap(Map<String, Object> valueMap) {
        for (Object value : valueMap.values()) {
            if (value != null && !"".equals(value)) {
                // 有一个不为空就不是空map
                return false;
            }
        }
        return true;
    }

    /**
     * An empty condition map yields null without querying, which is how setMapRefs skips a lookup
     * step that has no keys.
     */
    protected DynamicObject queryByCondition(Map<String, Object> map, String entity) {
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(map.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // Keys that are not properties of the entity are skipped rather than failing. Each
            // kept value is converted by RetrieveData.cast to the field's type before it becomes
            // an "=" filter, and all filters are combined in a single load.
            if (entityType.getProperty(field) != null) {
                Object newValue = RetrieveData.cast(entityType, field, value);
                filters.add(new QFilter(field, "=", newValue));
            }
        }
        DynamicObjectType objectType = getDynamicObjectType(entity);
        return BusinessDataServiceHelperProxy.loadSingleByFilter(objectType, filters.toArray(new QFilter[0]));
    }

    protected void setMapRefs(DynamicObject object, String property, Map<String, Object> valueMap) {
        // A blank map clears the reference instead of attempting any lookup.
        if (isEmptyMap(valueMap)) {
            object.set(property, null);
            return;
        }
        // Works on a copy, so removing "id" and "$default" leaves the caller's map intact for the
        // error message below.
        Map<String, Object> entries = new HashMap<>(valueMap);
        Object id = entries.remove("id");
        Object defaultKey = entries.remove("$default");
        Map<String, Object> idMap = new HashMap<>();
        if (id != null) {
            idMap.put("id", id);
        }
        // Without an "id" key idMap is empty, this returns null at once, and the next step runs.
        // Example: {"number": "A01", "$default": 5} skips the id step, filters number = A01, and,
        // if nothing is found, loads id 5.
        DynamicObject resultObj = queryByCondition(idMap, entity);
        if (resultObj != null) {
            object.set(property, resultObj);
            return;
        }
        // The remaining entries exclude both "id" and "$default"; if nothing else was given, this
        // step also returns null immediately.
        resultObj = queryByCondition(entries, entity);
        if (resultObj != null) {
            object.set(property, resultObj);
            return;
        }
        // The "$default" value is treated as the id of a fallback record.
        if (defaultKey != null) {
            idMap.put("id", defaultKey);
            resultObj = queryByCondition(idMap, entity);
        }
        if (resultObj != null) {
            object.set(property, resultObj);
            return;
        }
        // The message reports the caller's full map, including "id" and "$default".
        throw new IscBizException(String.format(ResManager.loadKDString("根据条件%1$s无法在目标系统找到%2$s的ID.", "BasedataPropSetter_13", "isc-iscb-platform-core"), valueMap, property));
    }

    @Override
    public abstract void setObjValue(DynamicObject object, String property, Object value);

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // A DynamicObject value is written only when requires is non-empty; otherwise the property
        // is left out of the map. A nested map in requires selects child fields through
        // object2Map, and any other selector writes just the primary key. A Long 0 is written as
        // null, meaning no reference. Strings are passed through D.s, and values of other types
        // are not written.
        Object val = obj.get(property);
        if (val == null) {
            map.put(property, null);
        } else if (val instanceof DynamicObject) {
            if (requires != null && !requires.isEmpty()) {
                DynamicObject simpleObj = (DynamicObject) val;
                if (requires.get(property) instanceof Map) {
                    Map<String, Object> childSelectors = (Map<String, Object>) requires.get(property);
                    map.put(property, DynamicObjectUtil.object2Map(simpleObj, childSelectors));
                } else {
                    map.put(property, simpleObj.getPkValue());
                }
            }
        } else if (val instanceof Long) {
            map.put(property, Long.valueOf(0L).equals(val) ? null : val);
        } else if (val instanceof String) {
            map.put(property, D.s(val));
        }


    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        // A nested selection map is merged into dbRequires under the property, checked against the
        // referenced entity's type. A scalar selector is copied as is, and a null selector adds
        // nothing.
        Object value = requires.get(property);
        IDataEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (value != null) {
            if (value instanceof Map) {
                BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<String, Object>) value);
            } else {
                dbRequires.put(property, value);
            }
        }
    }

    @Override
    public abstract void setSchema(Map<String, Object> map, String parentEntityName, String property);
}
