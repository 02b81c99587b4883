package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmEngine;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.operation.SaveServiceHelper，把对象写入宿主库（新对象分配主键）。 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return OrmEngine.save(objects);
    }

    public static Object[] save(List<DynamicObject> objects) {
        return OrmEngine.save(objects.toArray(new DynamicObject[0]));
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objects) {
        return OrmEngine.save(objects);
    }

    public static void update(DynamicObject object) {
        OrmEngine.save(new DynamicObject[] { object });
    }

    public static void update(DynamicObject[] objects) {
        OrmEngine.save(objects);
    }
}
