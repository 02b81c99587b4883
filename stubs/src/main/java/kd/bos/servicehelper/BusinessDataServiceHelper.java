package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.BusinessDataServiceHelper，
 * 从宿主库加载完整的业务对象（含基础资料、多语言、分录），新建空对象。带 FromCache 的方法也直接读库。
 * selectProperties 只是提示：总是加载全部属性。按主键加载（loadSingle）的对象不存在时，与宿主一样抛出含 [ID=..,Type=..] 的异常。
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> list = OrmEngine.load(entityName, Arrays.asList(pk));
        if (list.isEmpty()) {
            throw new KDBizException(String.format("数据不存在或已被删除：[ID=%s,Type=%s]", pk, entityName));
        }
        return list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = OrmEngine.load(entityName, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        return OrmEngine.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** 分页加载：跳过前 start 个，最多取 limit 个。 */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int start, int limit) {
        List<Object> ids = OrmEngine.queryIds(entityName, filters, orderBy, start + limit);
        ids = ids.subList(Math.min(start, ids.size()), ids.size());
        return OrmEngine.load(entityName, ids).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmEngine.load(type.getName(), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    /** 与 loadSingle 不同，对象不存在时返回 null */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        List<DynamicObject> list = OrmEngine.load(entityName, Arrays.asList(pk));
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingleFromCache(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(OrmEngine.load(entityName, Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(OrmEngine.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    private static Map<Object, DynamicObject> toMap(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : list) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
