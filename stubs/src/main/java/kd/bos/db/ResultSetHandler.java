package kd.bos.db;

import java.sql.ResultSet;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.db.ResultSetHandler，DB.query 的结果集处理回调。 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
