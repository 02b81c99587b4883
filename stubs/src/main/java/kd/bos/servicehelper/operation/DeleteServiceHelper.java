package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.operation.DeleteServiceHelper，从宿主库删除对象（连同分录、多语言等），返回删除个数。 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(entityName, OrmEngine.queryIds(entityName, filters, null, -1));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return OrmEngine.delete(type.getName(), Arrays.asList(pks));
    }
}
