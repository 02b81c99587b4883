package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.impl.LogORMStandardImpl;
import kd.bos.orm.query.QFilter;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的日志库访问 kd.bos.logorm.LogORM。
 * 宿主把日志实体存进 Elasticsearch；此处日志实体与其它实体一样存在宿主库里（经替身 ORM）。
 */
public abstract class LogORM {

    public static LogORM create() {
        return new LogORMStandardImpl();
    }

    /** 按条件查日志，跳过前 start 条，最多取 top 条（top &lt;= 0 为不限）。 */
    public abstract DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start);

    public abstract void update(DynamicObjectCollection objects);
}
