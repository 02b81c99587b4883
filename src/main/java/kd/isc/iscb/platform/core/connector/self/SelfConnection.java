/*
 * A java.sql.Connection that routes each statement to a real connection chosen from the first
 * table name in its SQL, caches one connection per route key, and closes all of them on close.
 * Statement creation without SQL, metadata and factory calls all go to the default route.
 * Transactions are not supported: auto-commit stays on, commit and rollback only check that the
 * connection is open, turning auto-commit off or using savepoints throws, and most other setters
 * are ignored.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 苍穹自身作为一个JDBC连接：按SQL中的表名（表名@路由）取对应路由的连接执行，各路由的连接在关闭时一并关闭。
 * 不支持事务（每个路由连接自动提交）。
 */
public class SelfConnection implements Connection {

    private static final String DEFAULT_ROUTE = "ISCB";
    /** SQL 中第一个表名（可带 @路由） */
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|into|update|join|table)\\s+([\\w$@.\"]+)");

    /**
     * Maps a route key to its open connection; the map is filled only inside the synchronized
     * routeOfTable.
     */
    private final Map<String, Connection> routes = new HashMap<String, Connection>(4);
    private boolean closed;

    private Connection route(String sql) throws SQLException {
        checkOpen();
        Matcher m = TABLE.matcher(sql);
        // SQL with no matching keyword falls back to the default route.
        return routeOfTable(m.find() ? m.group(1).replace("\"", "") : null);
    }

    /** 数据集成的多个通道可并行使用同一个连接 */
    private synchronized Connection routeOfTable(String table) {
        // The connection for a new key is obtained from the table that first produced it, or from
        // T_ISCB when there is no table; later tables that map to the same key reuse it.
        String key = routeKey(table);
        Connection cn = routes.get(key);
        if (cn == null) {
            cn = table == null ? ConnectionUtil.getTableConnection("T_ISCB") : ConnectionUtil.getTableConnection(table);
            routes.put(key, cn);
        }
        return cn;
    }

    /**
     * Maps a table to an upper-case route key: null or a plain table gives ISCB, a plain T_DS_
     * table gives EIP, T_DS_x@ISCB also gives EIP, and any other t@r gives "R/T", so t_a@erp
     * becomes ERP/T_A.
     */
    private static String routeKey(String table) {
        if (table == null) {
            return DEFAULT_ROUTE;
        }
        String t = table.toUpperCase(Locale.ENGLISH);
        int i = t.indexOf('@');
        if (i < 0) {
            return t.startsWith("T_DS_") ? "EIP" : DEFAULT_ROUTE;
        }
        String key = t.substring(i + 1);
        if (t.startsWith("T_DS_") && "ISCB".equals(key)) {
            return "EIP";
        }
        // 独立连接按表名取得，每张表各一个
        return key + "/" + t.substring(0, i);
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("connection closed");
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        // A plain statement has no SQL yet, so it always uses the default route, whatever it later
        // executes.
        return routeOfTable(null).createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return route(sql).prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return route(sql).prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return route(sql).nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Turning auto-commit on is accepted as a no-op; only a request to turn it off fails.
        if (!autoCommit) {
            throw new SQLFeatureNotSupportedException("transaction not supported");
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return true;
    }

    @Override
    public void commit() throws SQLException {
        // Does nothing beyond the open check, since each route connection commits on its own.
        checkOpen();
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
    }

    @Override
    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            // Each cached route connection is closed and the map emptied; any later routed call
            // throws through checkOpen.
            for (Connection cn : routes.values()) {
                DbUtil.close(cn);
            }
            routes.clear();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return routeOfTable(null).getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Accepted and ignored; isReadOnly keeps reporting false.
        checkOpen();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return false;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        return routeOfTable(null).getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        // Reports no isolation level, in line with the lack of transactions.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Warnings from route connections are not collected.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return routeOfTable(null).createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return route(sql).prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return route(sql).prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkOpen();
        return routeOfTable(null).getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        // Always refused, unlike getTypeMap, which reads from the default route.
        throw new SQLFeatureNotSupportedException("setTypeMap");
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return routeOfTable(null).getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException("transaction not supported");
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("transaction not supported");
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("transaction not supported");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("transaction not supported");
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkOpen();
        return routeOfTable(null).createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return route(sql).prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return route(sql).prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return route(sql).prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return route(sql).prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return route(sql).prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        checkOpen();
        return routeOfTable(null).createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        checkOpen();
        return routeOfTable(null).createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        checkOpen();
        return routeOfTable(null).createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkOpen();
        return routeOfTable(null).createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Reflects only the closed flag; the timeout is ignored and route connections are not
        // checked.
        return !closed;
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // 各路由连接由宿主管理，不设置客户端信息
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // 各路由连接由宿主管理，不设置客户端信息
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        // Client info is never stored, so this read returns null and the Properties form returns
        // an empty set.
        return null;
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return new Properties();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        checkOpen();
        return routeOfTable(null).createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        checkOpen();
        return routeOfTable(null).createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        checkOpen();
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        return routeOfTable(null).getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // The executor is not used; abort simply closes synchronously.
        close();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkOpen();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        // Zero, because the timeout setter stores nothing.
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this connection itself can be unwrapped; route connections are never exposed.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
