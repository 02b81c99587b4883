/*
 * Contract for JDBC connection factories: create returns a JdbcConnectionWrapper, and the other
 * members quote identifiers, limit queries and read table, column and index metadata. Database
 * copy members throw UnsupportedOperationException unless an implementation overrides them.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;

public interface JdbcConnectionFactory extends ConnectionFactory {

    /**
     * The narrowed return type gives callers the JDBC wrapper without a cast.
     */
    @Override
    JdbcConnectionWrapper create(DynamicObject config);

    char getQuot();

    /**
     * By default this ignores the connection and returns the fixed quote character; override it
     * when quoting depends on the connected database.
     */
    default char getQuot(JdbcConnectionWrapper conn) {
        return getQuot();
    }

    String topSQL(JdbcConnectionWrapper conn, String sql, int count);

    boolean supportsTransaction();

    Map<String, Object> getTableInfo(JdbcConnectionWrapper conn, String tableName);

    Table getTable(JdbcConnectionWrapper conn, String tableName);

    Map<String, Index> getIndexInfo(JdbcConnectionWrapper conn, String tableName);

    void classify(JdbcConnectionWrapper conn, Table table, List<Map<String, Object>> infos, List<Column> columns,
                  List<Map<String, Object>> indexes, List<Map<String, Object>> others);

    default List<String> getTables(ConnectionWrapper conn) {
        throw new UnsupportedOperationException(ResManager.loadKDString("不支持数据库复制。", "JdbcConnectionFactory_0", "isc-iscb-platform-core", new Object[0]));
    }

    default DbType getDatabaseType() {
        throw new UnsupportedOperationException(ResManager.loadKDString("不支持数据库复制。", "JdbcConnectionFactory_0", "isc-iscb-platform-core", new Object[0]));
    }
}
