/*
 * Streams the rows of one PostgreSQL table as maps, over a JDBC connection it opens itself from
 * the connector configuration. The constructor connects, then builds the filter and sort clauses
 * through PostgreUtil and runs a count query, so getTotalCount is known before any row is read. If
 * counting throws, the connection is closed before the exception is rethrown. The first read
 * builds a SELECT of the requested fields from the stored filter and order, binds the filter
 * parameters again and opens the row reader that later reads use. close releases both the reader
 * and the connection.
 */
package kd.isc.iscb.platform.core.connector.jdbc.postgresql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

import org.postgresql.ds.PGSimpleDataSource;

public class PostgreObjectReader implements ObjectReader<Map<String, Object>> {
    private String entity;
    private int totalCount;
    private Map<String, Object> requires;
    private Schema table;
    private String filter;
    private String orderBy;
    private ObjectReader<DataRow> reader;
    private Connection impl;
    private List<Map<String, Object>> qFilters;

    PostgreObjectReader(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> qFilters, List<Map<String, String>> orderBys) {
        this.entity = entity;
        this.table = cn.getTable(entity);
        this.qFilters = qFilters;
        this.requires = requires;
        this.impl = getConnection(cn.getConfig());
        try {
            // count must run after table and impl are set because it uses both, and it also stores
            // filter and orderBy for getReadSql.
            this.totalCount = count(entity, qFilters, orderBys);
        } catch (RuntimeException | Error e) {
            DbUtil.close(this.impl);
            throw e;
        }
    }

    private Connection getConnection(DynamicObject cfg) {
        String user = cfg.getString("user");
        String password = cfg.getString("password");
        int port = cfg.getInt("server_port");
        String server = cfg.getString("server_ip");
        String database = cfg.getString("sql_database");
        String url = "jdbc:postgresql://" + server + ":" + port + "/" + database;

        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(url);
        dataSource.setUser(user);
        // Login timeout is in seconds, as with any JDBC DataSource.
        dataSource.setLoginTimeout(30);
        dataSource.setPassword(password);

        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            // Auto-commit is turned off, so statements on this connection run inside one
            // transaction until it is closed.
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            throw new IscBizException(ResManager.loadKDString("获取数据库连接失败!", "PostgreObjectReader_0", "isc-iscb-platform-core", new Object[0]), e);
        }

    }

    private int count(String entity, List<Map<String, Object>> filterList, List<Map<String, String>> sortList) {
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        String select = "count(*)";
        // createFilter appends one SQL type and one value per placeholder it writes; here they
        // feed only the count query, while the filter text is kept for the row query.
        this.filter = PostgreUtil.createFilter(this.table, types, values, filterList);
        this.orderBy = PostgreUtil.createOrderBy(table, sortList);
        String sql = getSqlStr(select, this.filter, entity);
        long totalCount = DbUtil.executeCount(this.impl, sql, values, types);
        // totalCount is an int, so larger tables are rejected rather than truncated.
        if (totalCount > Integer.MAX_VALUE) {
            throw new IscBizException(String.format(ResManager.loadKDString("行数太多（%s），不支持数据集成！", "PostgreObjectReader_3", "isc-iscb-platform-core", new Object[0]), totalCount));
        }
        if (totalCount > 0) return (int) totalCount;
        return 0;
    }

    private String getSqlStr(String select, String filter, String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(select);
        sb.append(" from ").append(tableName);
        // filter is never null here, since createFilter returns an empty string when there are no
        // filter items.
        if (filter.length() > 0) {
            sb.append(" where ");
            sb.append(filter);
        }
        return sb.toString();
    }

    @Override
    public int getTotalCount() {
        return this.totalCount;
    }

    @Override
    public Map<String, Object> read() {
       if(this.reader == null){
           getReader();
       }
       // The row reader is opened lazily on the first call, and each DataRow is returned through a
       // raw cast to Map.
       return (Map) this.reader.read();
    }

    private void getReader() {
        String sql = getReadSql();
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        // The count query's parameter lists were local, so the same filter items are walked again
        // to rebuild values and types in the same placeholder order; the returned text is ignored
        // because this.filter already holds it.
        PostgreUtil.createFilter(this.table, types, values, this.qFilters);
        this.reader = DbUtil.executeQuery(this.impl, sql, values, types, 100);

    }

    private String getReadSql() {
        StringJoiner joiner = new StringJoiner(",");
        // Columns appear in the iteration order of requires' keys, and each key must name a field
        // of the table.
        for (String field : requires.keySet()) {
            joiner.add(table.getField(field).getBinding());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(joiner);
        sb.append(" FROM ");
        sb.append(this.entity);
        if (!StringUtil.isEmpty(this.filter)) {
            sb.append(" where ");
            sb.append(this.filter);
        }
        if(!StringUtil.isEmpty(this.orderBy)) {
            sb.append(" ORDER BY ").append(this.orderBy);
        }
        return sb.toString();
    }

    @Override
    public void close() {
        // The reader is closed before the connection it runs on.
        DbUtil.close(this.reader);
        DbUtil.close(this.impl);
    }
}
