package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.QueryServiceHelper，
 * 按“选择字段”查询平铺的行（键为字段名，如 flow.number、entryentity.xxx，或 as 后的别名）。
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return OrmEngine.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return OrmEngine.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmEngine.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return OrmEngine.exists(entityName, new QFilter[] { new QFilter("id", "=", pk) });
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmEngine.exists(entityName, filters);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return OrmEngine.queryIds(entityName, filters, orderBy, top);
    }
}
