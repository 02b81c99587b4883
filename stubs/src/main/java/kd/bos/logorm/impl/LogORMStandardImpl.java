package kd.bos.logorm.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的日志库标准实现 kd.bos.logorm.impl.LogORMStandardImpl，读写经替身 ORM 落到宿主库。 */
public class LogORMStandardImpl extends LogORM {

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        int limit = top > 0 ? top + Math.max(0, start) : -1;
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, filters, null, limit);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (int i = Math.max(0, start); i < rows.length; i++) {
            result.add(rows[i]);
        }
        return result;
    }

    @Override
    public void update(DynamicObjectCollection objects) {
        DynamicObject[] rows = objects.toArray(new DynamicObject[objects.size()]);
        SaveServiceHelper.update(rows);
    }

    public void save(List<DynamicObject> objects) {
        SaveServiceHelper.save(objects);
    }
}
