package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ListDataSet;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.orm.ORM，按实体查询宿主库（计数、平铺行、完整对象、数据集）。 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return OrmEngine.count(entityName, filters);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return new ListDataSet(OrmEngine.query(entityName, selectFields, filters, orderBy, -1));
    }

    /** 完整对象。 */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName),
                null);
        rows.addAll(OrmEngine.load(entityName, filters, null, -1));
        return rows;
    }

    /** 按选择字段的平铺行。 */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmEngine.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
