/*
 * Handles database connections that go through a remote database proxy reached over HTTP. Nearly
 * every operation rebuilds a DatabaseProxyContext from the connection's config and hands the call
 * to RemoteSystem. create pairs each remote connection with a fresh factory copy that holds its
 * context, and getDatabaseType relies on that context. The proxy's database type string is fetched
 * remotely once per account and connection id, then kept in a static cache until clearDbTypeCache
 * empties it. Data writes use a short-lived remote connection per call, and entity queries,
 * business actions and data handlers are rejected.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.client.RemoteSystem;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.MySqlDbType;
import kd.isc.iscb.util.db.type.OracleDbType;
import kd.isc.iscb.util.db.type.PostgreSqlDbType;
import kd.isc.iscb.util.db.type.SqlServerDbType;
import kd.isc.iscb.util.db.type.VastbaseG100Type;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public final class DatabaseProxyConnectionFactory implements JdbcConnectionFactory, HttpConnectionFactory {

    /**
     * Filled only on the copies built by create; the factory instance that callers start from has
     * no context.
     */
    private DatabaseProxyContext ctx;

    /**
     * Resolves the type string through the cache, then wraps it in a DbTypeProxy so that the
     * proxy's copy-source operations are refused.
     */
    @Override
    public DbType getDatabaseType() {
        DatabaseProxyContext ctx = this.ctx;
        if (ctx == null) {
            throw new NullPointerException(ResManager.loadKDString("非法访问", "DatabaseProxyConnectionFactory_0", "isc-iscb-platform-core",
                    new Object[0]));
        }

        String type = getDbType(ctx);
        return new DbTypeProxy(type);
    }

    /**
     * Checks run in order and the first substring that matches wins. For example, "postgresql"
     * matches neither "mysql", "oracle" nor "sqlserver", then matches "postgre" and yields
     * PostgreSqlDbType. The match is case-sensitive, and a string that matches none of the checks
     * throws.
     */
    private DbType getDbType(String type) {
        if (type.contains("mysql"))
            return new MySqlDbType();

        if (type.contains("oracle"))
            return new OracleDbType();

        if (type.contains("sqlserver"))
            return new SqlServerDbType();

        if (type.contains("postgre") || type.contains("pgsql"))
            return new PostgreSqlDbType();

        if (type.contains("vastbaseg100"))
            return new VastbaseG100Type();

        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持数据库类型：%s", "DatabaseProxyConnectionFactory_7", "isc-iscb-platform-core",
                new Object[0]), type));
    }

    /**
     * The returned wrapper is bound to a new factory copy carrying this context, not to this
     * instance.
     */
    @Override
    public JdbcConnectionWrapper create(DynamicObject cfg) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cfg);
        Connection cn = RemoteSystem.getConnection(ctx);
        DatabaseProxyConnectionFactory dup = new DatabaseProxyConnectionFactory();
        dup.ctx = ctx;
        return new JdbcConnectionWrapper(cn, dup, cfg);
    }


    /**
     * Like the metadata methods below it, this builds a fresh context from the wrapper's config
     * instead of using the factory's stored context.
     */
    @Override
    public Table getTable(JdbcConnectionWrapper cn, String table_name) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        return RemoteSystem.getTable(ctx, table_name);
    }

    @Override
    public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String table_name) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        return RemoteSystem.getIndexInfo(ctx, table_name);
    }

    @Override
    public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        RemoteSystem.classify(ctx, table, judgeFields, rows, for_insert, for_update);
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        return RemoteSystem.getMetaList(ctx);
    }


    @Override
    public void test(ConnectionWrapper cn) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        RemoteSystem.test(ctx);
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        return RemoteSystem.getEntityInfo(ctx, name);
    }

    @Override
    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        return RemoteSystem.getEnumInfo(ctx, name);
    }

    @Override
    public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String table_name) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        Map<String, Object> map = RemoteSystem.getTableInfo(ctx, table_name);
        // Event options are offered only when the proxy reports version 3.0 or higher and has
        // events enabled. Otherwise an empty list is stored, so the "events" key is always present
        // in the result.
        if (ctx.getVersion() >= 3.0 && RemoteSystem.isEventEnabled(ctx))
            map.put("events", createEvents());
        else
            map.put("events", Collections.emptyList());
        return map;
    }

    @Override
    public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        RemoteSystem.rePushEventData(ctx, ids);
    }

    /**
     * The row-limiting SQL is produced by the proxy itself, so it follows the remote database's
     * dialect.
     */
    @Override
    public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        return RemoteSystem.topSQL(ctx, sql, topN);
    }

    /**
     * The proxy exposes tables and views only, so entity-style queries are refused.
     */
    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        throw new UnsupportedOperationException(ResManager.loadKDString("数据库代理不支持实体。", "DatabaseProxyConnectionFactory_2", "isc-iscb-platform-core",
                new Object[0]));
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
        throw new UnsupportedOperationException();
    }

    /**
     * Opens a separate remote connection for each write rather than reusing the wrapper's own
     * connection. The finally block closes it even when the action throws.
     */
    @Override
    public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        Connection rcn = RemoteSystem.getConnection(ctx);
        try {
            return TableUtil.doAction(rcn, data, mainTable, entryTables, judgeFields, actions);
        } finally {
            DbUtil.close(rcn);
        }
    }

    /**
     * Reports no transaction support, since each write above runs on its own short-lived
     * connection.
     */
    @Override
    public boolean supportsTransaction() {
        return false;
    }

    @Override
    public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
        throw new UnsupportedOperationException(ResManager.loadKDString("不支持数据处理类，请使用目标数据处理脚本实现所需功能。", "DatabaseProxyConnectionFactory_3", "isc-iscb-platform-core",
                new Object[0]));
    }

    @Override
    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        RemoteSystem.detachEvents(ctx, iscHub, type, triggerId, entity);
    }

    @Override
    public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        RemoteSystem.attachEvents(ctx, iscHub, type, triggerId, entity, events, requires);
    }

    /**
     * Double quote is the identifier quote character used for this connector.
     */
    @Override
    public char getQuot() {
        return '"';
    }

    @Override
    public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Tables and views count as metadata, and every other MetaType returns false. An unknown type
     * name makes MetaType.valueOf throw IllegalArgumentException.
     */
    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        switch (MetaType.valueOf(type)) {
            case VIEW:
                return true;
            case TABLE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String netSpeedTest(ConnectionWrapper cn) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        return RemoteSystem.netSpeedTest(ctx);
    }

    /**
     * Builds the two event choices offered to callers: insert with index "1" and update with index
     * "2", each with a localized label.
     */
    private List<?> createEvents() {
        List<Object> list = new ArrayList<>(2);
        Map<String, String> s = new HashMap<>(4);
        s.put("index", "1");
        s.put("name", "insert");
        s.put("label", ResManager.loadKDString("插入", "DatabaseProxyConnectionFactory_4", "isc-iscb-platform-core",
                new Object[0]));
        list.add(s);
        Map<String, String> u = new HashMap<>(4);
        u.put("index", "2");
        u.put("name", "update");
        u.put("label", ResManager.loadKDString("更新", "DatabaseProxyConnectionFactory_5", "isc-iscb-platform-core",
                new Object[0]));
        list.add(u);
        return list;
    }

    @Override
    public boolean supportsEvent() {
        return true;
    }

    @Override
    public String getHttpURL(DynamicObject dynamicObject) {
        String protocal = D.s(dynamicObject.getString("http_protocal"));
        if (protocal == null)
            protocal = "http";

        String url = protocal + "://"
                + dynamicObject.getString("server_ip")
                + ":"
                + dynamicObject.getString("server_port")
                + "/isc/proxy";
        return url;
    }


    /**
     * Two-level lookup: the account id from the request context, then the connection config's id.
     * The putIfAbsent-then-get steps make concurrent callers share one inner map and one stored
     * type. Two threads racing may both call the remote system, but only the first result is kept.
     */
    private static String getDbType(DatabaseProxyContext ctx) {
        String accountId = RequestContext.get().getAccountId();
        ConcurrentHashMap<Long, String> map = dbTypeCache.get(accountId);
        if (map == null) {
            dbTypeCache.putIfAbsent(accountId, new ConcurrentHashMap<Long, String>());
            map = dbTypeCache.get(accountId);
        }
        Long dbLink = ctx.getConfig().getLong("id");
        String dbType = map.get(dbLink);
        if (dbType == null) {
            map.putIfAbsent(dbLink, RemoteSystem.getDbType(ctx));
            dbType = map.get(dbLink);
        }
        return dbType;
    }

    /**
     * This cache has no expiry. Entries for every account stay until clearDbTypeCache is called.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<Long, String>> dbTypeCache = new ConcurrentHashMap<>();

    /**
     * Empties the cache for all accounts, so the next getDatabaseType call asks the proxy again.
     */
    public static void clearDbTypeCache() {
        dbTypeCache.clear();
    }

    @Override
    public List<String> getTables(ConnectionWrapper cn) {
        DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
        return RemoteSystem.getTables(ctx);
    }

    /**
     * Passes SQL-building calls through to the dialect picked from the type string, but refuses
     * big-query setup so the proxy cannot serve as a source for database copying.
     */
    private final class DbTypeProxy implements DbType {

        private DbType dbType;

        private DbTypeProxy(String type) {
            this.dbType = getDbType(type);
        }

        @Override
        public String getDataType(Column c) {
            return dbType.getDataType(c);
        }

        @Override
        public String qualifyTableName(String tableName) {
            return dbType.qualifyTableName(tableName);
        }

        @Override
        public String qualifyColumnName(String columnName) {
            return dbType.qualifyColumnName(columnName);
        }

        @Override
        public char getQuotChar() {
            return dbType.getQuotChar();
        }

        /**
         * This method and unsetBigQuery always throw instead of delegating to the wrapped dialect.
         */
        public void setBigQuery(Connection src) throws SQLException {
            throw new UnsupportedOperationException(ResManager.loadKDString("数据库代理不允许作为数据库复制的数据源。", "DatabaseProxyConnectionFactory_6", "isc-iscb-platform-core",
                    new Object[0]));
        }

        public void unsetBigQuery(Connection src) throws SQLException {
            throw new UnsupportedOperationException(ResManager.loadKDString("数据库代理不允许作为数据库复制的数据源。", "DatabaseProxyConnectionFactory_6", "isc-iscb-platform-core",
                    new Object[0]));
        }

        /**
         * Delegates directly to the wrapped dialect.
         */
        @Override
        public String emtpyTableTestSQL(Table table) {
            return dbType.emtpyTableTestSQL(table);
        }
    }
}
