/*
 * Converts a base-data reference field of a log object between an id and the referenced
 * DynamicObject. setObjValue turns a String or Number id into the referenced object, and
 * setMapValue turns that object back into its primary key. The target entity is fixed at
 * construction. When the id is absent from the business database, the object is fetched through
 * EsLogUtil.revertObj if EsLogUtil.hasDependency reports a dependency between the owning entity
 * and the target; otherwise an exception is raised. A preview flag, computed once as the negation
 * of RecordDependencySwith.needRecord(), turns lookup failures into a null field instead of an
 * exception.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class LogBasedataPropSetter implements Setter {
    private static Log logger = LogFactory.getLog(LogBasedataPropSetter.class);
    private BasedataProp baseData;
    private String entity;
    private boolean isForPreView;

    public LogBasedataPropSetter(String baseDataType, BasedataProp property) {
        this.baseData = property;
        // An explicit baseDataType takes precedence; only without one is the property's own base
        // entity id used.
        if (baseDataType == null) {
            this.entity = baseData.getBaseEntityId();
        } else {
            this.entity = baseDataType;
        }
        // Fails at construction when neither source yields an entity, because every later lookup
        // is keyed by it.
        if (entity == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("获取字段 %s所关联的实体失败，请检查字段是否合法。",
                    "LogBasedataPropSetter_8", "isc-iscb-platform-core"), baseData.getName()));
        }
        // Read once here, so a later change of the switch does not affect an existing setter.
        isForPreView = !RecordDependencySwith.needRecord();
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Null clears the reference; only String and Number ids are accepted, so passing an
        // already loaded DynamicObject is rejected.
        if (value == null) {
            object.set(property, null);
        } else if (value instanceof String || value instanceof Number) {
            setSingleRef(object, property, value);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("日志基础资料属性%1$s赋值类型不合法，实际类型：%2$s",
                    "LogBasedataPropSetter_9", "isc-iscb-platform-core"), property, value.getClass().getSimpleName()));
        }
    }

    private void setSingleRef(DynamicObject object, String property, Object id) {
        // An id that D.s turns into null clears the field without any lookup.
        if (D.s(id) == null) {
            object.set(property, null);
        } else {
            // Only a Long zero matches this check and means an empty reference; an Integer 0 goes
            // on to the lookup.
            if (id instanceof Number && Long.valueOf(0L).equals(id)) {
                object.set(property, null);
            } else {
                try {
                    DynamicObject obj = getDynamicObject(object, id);
                    object.set(property, obj);
                } catch (Throwable e) {
                    if (isForPreView) {
                        logger.info("预览ES日志，找不到F7时不外抛异常：", e);
                        object.set(property, null);
                    } else {
                        throw e;
                    }
                }
            }
        }
    }

    private DynamicObject getDynamicObject(DynamicObject object, Object id) {
        DynamicObject obj;
        // An existing row is loaded in full from the business database; a missing one takes the ES
        // path.
        if (!QueryServiceHelper.exists(entity, id)) {
            obj = queryFromEsIfNeeded(object, id);
        } else {
            obj = BusinessDataServiceHelper.loadSingle(id, entity);
        }
        return obj;
    }

    private DynamicObject queryFromEsIfNeeded(DynamicObject object, Object id) {
        DynamicObject obj = null;
        String metaName = object.getDataEntityType().getName();
        if (EsLogUtil.hasDependency(metaName, entity)) {
            // In preview the ES store is not read at all, so the field ends up null.
            if (isForPreView) {
                return obj;
            }
            obj = EsLogUtil.revertObj(entity, D.l(id));
            RecordDependencySwith.recordDependObjIfNeeded(obj);
        } else {
            // Raised when the id is missing and no dependency allows an ES fallback; in preview
            // the catch in setSingleRef turns this into a null field.
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "苍穹【%1$s（%2$s）】中不存在ID为（%3$s）的数据，请检查数据是否有误或数据已经被删除。",
                    "LogBasedataPropSetter_10", "isc-iscb-platform-core"), baseData.getDisplayName(), entity, id));
        }
        return obj;
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // Reverse of setObjValue: an object becomes its primary key and a Long 0 becomes null. A
        // value of any other type, such as an Integer, leaves the map unchanged.
        Object val = obj.get(property);
        if (val == null) {
            map.put(property, null);
        } else if (val instanceof DynamicObject) {
            DynamicObject simpleObj = (DynamicObject) val;
            map.put(property, simpleObj.getPkValue());
        } else if (val instanceof Long) {
            map.put(property, Long.valueOf(0L).equals(val) ? null : val);
        } else if (val instanceof String) {
            map.put(property, D.s(val));
        }
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        // Schema building is not supported for this property kind and always throws.
        throw new UnsupportedOperationException(
                ResManager.loadKDString("日志基础资料属性设置类不支持setSchema方法", "LogBasedataPropSetter_7", "isc-iscb-platform-core"));

    }

}
