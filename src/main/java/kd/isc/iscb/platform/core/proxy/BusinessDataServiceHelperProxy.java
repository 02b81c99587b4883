/*
 * Loads single business data objects, choosing per tenant between a direct database load and a
 * cache load. The filter-based and the type-based entry points read the tenant system property
 * isc.basedata.loadfromdb on every call. A value of "true", in any letter case, routes to the
 * database path. Any other value, including an unset one, routes to the cache path. The
 * entity-name overload skips that property and only rewraps one kind of load failure into an
 * IscBizException.
 */
package kd.isc.iscb.platform.core.proxy;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class BusinessDataServiceHelperProxy {
    /**
     * Tenant-scoped system property key; only the value "true" (any case) turns on database
     * loading.
     */
    public static final String LOAD_FROM_DB = "isc.basedata.loadfromdb";

    public static DynamicObject loadSingleByFilter(DynamicObjectType type, QFilter[] filters) {
        String tenantId = RequestContext.get().getTenantId();
        String loadFromDB = SystemPropertyUtils.getProptyByTenant(LOAD_FROM_DB, tenantId);
        if ("true".equalsIgnoreCase(loadFromDB)) {
            return loadSingleFromDB(type, filters);
        }
        return loadSingleFromCache(type, filters);
    }

    /**
     * Queries at most 10 primary keys for the filters and loads the object only when exactly one
     * key matches. With no match it returns null; with several it throws, and the message lists
     * the joined filters, the entity and up to 10 keys.
     */
    private static DynamicObject loadSingleFromDB(DynamicObjectType type, QFilter[] filters) {
        String entity = type.getName();
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(type.getName(), filters, null, 10);
        if (pks.size() == 1) {
            return BusinessDataServiceHelper.loadSingle(pks.get(0), type);
        } else if (pks.size() > 1) {
            String filter = getFilter(filters);
            throw new IscBizException(String.format(ResManager.loadKDString("根据过滤条件%1$s，查询到实体[%2$s]有多条记录符合条件:%3$s", "BusinessDataServiceHelperProxy_7", "isc-iscb-platform-core", new Object[0]), filter,
                    entity, StringUtil.join(pks, ",")));
        }
        return null;
    }

    /**
     * Same outcome rule as the database path, but the matches come from the cache keyed by primary
     * key, so the error lists every matching key rather than at most 10.
     */
    private static DynamicObject loadSingleFromCache(DynamicObjectType type, QFilter[] filters) {
        String entity = type.getName();
        Map<Object, DynamicObject> objects =
                BusinessDataServiceHelper.loadFromCache(
                        type,
                        filters);
        if (objects.size() == 1) {
            return objects.values().iterator().next();
        } else if (objects.size() > 1) {
            String filter = getFilter(filters);
            throw new IscBizException(String.format(ResManager.loadKDString("根据过滤条件%1$s，查询到实体[%2$s]有多条记录符合条件:%3$s", "BusinessDataServiceHelperProxy_8", "isc-iscb-platform-core", new Object[0]), filter,
                    entity, StringUtil.join(objects.keySet(), ",")));
        }
        return null;
    }

    /**
     * Joins the filters' string forms with ";" so the multiple-match error can show them.
     */
    private static String getFilter(QFilter[] filters) {
        return StringUtil.join(filters, ";");
    }

    /**
     * Unlike the filter-based load, a missing object on the cache path raises an IscBizException
     * naming the entity and key; the database path returns whatever
     * BusinessDataServiceHelper.loadSingle gives.
     */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        // Normalises the key to the primary key's type, e.g. "123" becomes 123L when the key
        // property is a LongProp; otherwise the key is turned into a String.
        pk = (type.getPrimaryKey() instanceof LongProp) ? Long.valueOf(D.l(pk)) : D.s(pk);
        String tenantId = RequestContext.get().getTenantId();
        String loadFromDB = SystemPropertyUtils.getProptyByTenant(LOAD_FROM_DB, tenantId);
        if ("true".equalsIgnoreCase(loadFromDB)) {
            return BusinessDataServiceHelper.loadSingle(pk, type);
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, type);
        if (obj == null)
            throw new IscBizException(String.format(ResManager.loadKDString("目标系统中（%1$s）中不存在ID为（%2$s）的数据，请检查数据是否有误或数据已经被删除。", "BusinessDataServiceHelperProxy_9", "isc-iscb-platform-core", new Object[0]), type.getName(), pk));
        return obj;
    }

    /**
     * Always loads through BusinessDataServiceHelper, ignoring the tenant property.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        try {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        } catch (Exception e) {
            // Only failures whose message contains this fragment are rethrown as IscBizException,
            // with the entity's localized display name; every other exception propagates
            // unchanged.
            if (e.getMessage() != null && e.getMessage().contains("可能已经被删除")) {
                String name = EntityMetadataCache.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                throw new IscBizException(String.format(ResManager.loadKDString("目标系统中（%1$s）中不存在ID为（%2$s）的数据，请检查数据是否有误或数据已经被删除。", "BusinessDataServiceHelperProxy_9", "isc-iscb-platform-core", new Object[0]), name, pk), e);
            }
            throw e;
        }
    }
}
