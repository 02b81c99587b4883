/*
 * Connects integration flows to the platform's own databases in read-only mode, choosing the
 * database by the route key held in the config's attr1 field. create resolves that key to the
 * tenant account's database instance, reads its JDBC driver class to pick a MySQL or PostgreSQL
 * dialect, then opens a standalone platform connection. Each created connection gets its own
 * factory copy that carries the resolved dialect. Write and data-handler calls are rejected.
 */
package kd.isc.iscb.platform.core.connector.curdb;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.CurrentPgSqlDbType;
import kd.isc.iscb.util.db.type.MySqlDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * <pre>
 *     Bos连接工厂实现。
 * </pre>
 */
public final  class CurrentDBConnectionFactory extends AbstractConnectionFactory {


    /**
     * Set only on the factory copy made inside create; the shared instance keeps it null, so
     * getDatabaseType on that instance throws.
     */
    private DbType currentDbType;

    private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";
    private static final String PG_DRIVER = "org.postgresql.Driver";

    /**
     * Resolves the dialect before opening the connection, so an unknown route key or unsupported
     * driver fails without a connection ever being opened.
     */
    @Override
    public JdbcConnectionWrapper create(DynamicObject cfg) {
        // The route key is lower-cased here and then compared case-sensitively against each
        // database instance's route key.
        String routeKey = cfg.getString("attr1").toLowerCase();
        CurrentDBConnectionFactory currentDBConFactory = new CurrentDBConnectionFactory();

        currentDBConFactory.currentDbType = getCurrentDbType(getDriverClassNameByRouteKey(routeKey));

        if(currentDBConFactory.currentDbType == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("获取当前数据库：%s的属性失败。", "CurrentDBConnectionFactory_6", "isc-iscb-platform-core",
                    new Object[0]), routeKey));
        }

        try {
            // Any failure while opening the connection is rethrown as an IscBizException that
            // keeps the original exception as its cause.
            Connection cn = TX.__getAloneConnection(routeKey, true, null, new String[0]);
            return new JdbcConnectionWrapper(new CurrentDBConnectionWrapper(cn), currentDBConFactory, cfg);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("当前数据库连接获取失败。", "CurrentDBConnectionFactory_2", "isc-iscb-platform-core",
                    new Object[0]), e);
        }
    }

    @Override
    public void test(ConnectionWrapper cn) {

    }

    @Override
    public char getQuot() {
        return ' ';
    }

    /**
     * Only a prefix of exactly "select" or "SELECT" is accepted, and any other casing such as
     * "Select" throws. For example, "select a from t" with topN 5 gives "SELECT TOP 5  a from t",
     * because the text kept after the first six characters starts with a space.
     */
    @Override
    public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
        if (sql.startsWith("select") || sql.startsWith("SELECT")) {
            return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
        }

        throw new IllegalArgumentException(sql);
    }

    @Override
    protected String getTestSQL() {
        return "select 1";
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        switch (MetaType.valueOf(type)) {
            case TABLE:
                return true;
            case VIEW:
                return true;
            default:
                return false;
        }
    }

    /**
     * Throws unless called on a factory copy built by create.
     */
    @Override
    public DbType getDatabaseType() {
        if (currentDbType == null) {
            throw new UnsupportedOperationException(ResManager.loadKDString("当前数据库的数据库类型不支持。", "CurrentDBConnectionFactory_4", "isc-iscb-platform-core",
                    new Object[0]));
        }
        return currentDbType;
    }

    /**
     * Matches the exact driver class name. Any other value, including null when no instance
     * matched the route key, throws UnsupportedOperationException.
     */
    private DbType getCurrentDbType(String driverClassName) {
        if (MYSQL_DRIVER.equals(driverClassName)) {
            return new MySqlDbType();
        } else if (PG_DRIVER.equals(driverClassName)) {
            return new CurrentPgSqlDbType();
        }
        throw new UnsupportedOperationException(ResManager.loadKDString("当前数据库的数据库类型不支持。", "CurrentDBConnectionFactory_4", "isc-iscb-platform-core",
                new Object[0]));
    }


    /**
     * Looks through the current request's tenant and account database instances. Returns the
     * driverClassName property of the first instance whose route key matches, or null when none
     * matches.
     */
    private String getDriverClassNameByRouteKey(String routeKey) {
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx.getTenantInfo().getId();
        String accountId = ctx.getAccountId();
        Account ac = AccountUtils.getCorrectAccount(accountId, tenantId);
        List<DBInstance> dbInstances = ac.getDBInstanceList();
        for (DBInstance dbInstance : dbInstances) {
            if (dbInstance.getRouteKey().equals(routeKey)) {
                return D.s(AccountUtils.getPropertiesByDBInstance(dbInstance).get("driverClassName"));
            }
        }
        return null;
    }

    /**
     * This method and callDataHandler both throw, which keeps this connection type limited to
     * reads.
     */
    @Override
    public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
        throw new UnsupportedOperationException(ResManager.loadKDString("连接类型为【当前数据库】，只允许读取，不允许写入。", "CurrentDBConnectionFactory_5", "isc-iscb-platform-core",
                new Object[0]));
    }

    @Override
    public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
        throw new UnsupportedOperationException(ResManager.loadKDString("连接类型为【当前数据库】，只允许读取，不允许写入。", "CurrentDBConnectionFactory_5", "isc-iscb-platform-core",
                new Object[0]));
    }

}
