/*
 * Opens connections from stored connection configurations and is the entry point for metadata,
 * query and test calls against them. getConnection loads the config, checks the license unless the
 * current thread has marked license checks as satisfied, applies the throughput limit and asks the
 * factory for the config's database type to create the wrapper. A local memory cache shared by all
 * callers keeps table schemas per connection and account until cleared. A per-thread stack of
 * flags, driven by pushResLicense and popResLicense, lets a caller such as test bypass the license
 * check for the calls it wraps.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.misc.SimpleFC;

public class ConnectionManager {

    private static final LocalMemoryCache cache;
    private static Log log;

    static {
        // Configures the shared local cache that holds Table schemas looked up through getTable.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(360000);
        info.setMaxMemSize(128);
        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_TABLE_SCHEMA","bd",info);
        log = LogFactory.getLog(ConnectionManager.class);
        // Routes DbUtil's error logging to this class's log at warn level.
        DbUtil.setLogger(new Logger() {
            @Override
            public void error(String message, Throwable e) {
                log.warn(message, e);
            }
        });
    }

    public static void checkConnection(DynamicObject dataSource) {
        if (dataSource.get("dblink") == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s）没有配置连接，请前往“数据源”管理列表选择系统连接。",
                    "ConnectionManager_4","isc-iscb-platform-core"), dataSource.get("name"), dataSource.get("number")));
        }
    }

    public static ConnectionWrapper getConnection(long dbLink) {
        // A link id that D.l reads as 0 means no connection was selected, and this is rejected
        // before any config lookup.
        if (D.l(dbLink) == 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("数据源管理的系统连接为空，请前往连接管理-数据源管理，修改数据源选择系统连接。",
                    "ConnectionManager_2","isc-iscb-platform-core"));
        }

        DynamicObject cfg = ConnectionConfig.getConfig(dbLink);
        String name = cfg.getString("name");
        String number = cfg.getString("number");
        String type = cfg.getString("database_type");

        // The license check is skipped when the thread's license stack reports true, as it does
        // inside test.
        if (!hasResLicense()) {
            if(!IscLicenseUtil.hasLicense(dbLink, name, number, type)){
                IscLicenseUtil.printTenantLicenseInfo();
                IscBizException e = ConnectorError.SYS_LICENSE_NOT_READY.create(name, number);
                // Clears the stack trace so the license error carries only its message.
                e.setStackTrace(new StackTraceElement[0]);
                throw e;
            }
        }

        try {
            // The factory is chosen by the config's database_type, and the throughput limit is
            // registered before the connection is created.
            ConnectionFactory factory = DatabaseType.get(type);
            setMaxTPS(cfg);
            return factory.create(cfg);
        } catch (IscBizException e) {
            // Business errors are annotated with the connection config and rethrown unchanged in
            // type.
            ConnectionWrapper.rewrite(e, cfg);
            throw e;
        } catch (Exception e) {
            // 连接配置已被删除时，异常信息中包含该连接的标识
            String pattern=  "[ID=" + dbLink + ",Type=isc_database_link]";
            // With dbLink 42, a message containing "[ID=42,Type=isc_database_link]" means the
            // config record is gone, so it becomes an IllegalArgumentException instead of a
            // connection failure.
            if(e.getMessage() != null && e.getMessage().contains(pattern)){
                throw new IllegalArgumentException(ResManager.loadKDString("数据源的连接配置不存在，请检查数据源！","ConnectionManager_3","isc-iscb-platform-core"),e);
            }
            // Any other failure is wrapped as a connection failure that names the connection and
            // keeps the cause's message.
            IscBizException err = ConnectorError.CONNECTION_FAILURE.create(e, name, number, e.getMessage());
            ConnectionWrapper.rewrite(err, cfg);
            throw err;
        }
    }

    private static void setMaxTPS(DynamicObject cfg) {
        int maxTPS = D.i(cfg.get("max_tps"));

        // A non-positive or absent max_tps leaves flow control unchanged; a positive value is
        // registered both for the server ip and port and for the connection id.
        if (maxTPS > 0) {
            String ip = D.s(cfg.get("server_ip"));
            int port = D.i(cfg.get("server_port"));

            SimpleFC.setMaxTPS(ip, port, maxTPS);
            SimpleFC.setMaxTPS(cfg.getLong("id"), maxTPS);
        }
    }

    public static Table getTable(ConnectionWrapper cn, String table_name) {
        DynamicObject cfg = cn.getConfig();
        Object id = cfg == null ? "null" : cfg.get("id");
        // Keys the schema by table, connection id and account, e.g. "T_ORDER.1001@" followed by
        // the account id; a connection without config uses "null" as the id.
        String key = table_name + "." + id + '@' + RequestContext.get().getAccountId();
        Table table = (Table) cache.get(key);

        if (table == null) {
            // On a miss the schema is read from the connection and stored for later calls with the
            // same key.
            table = cn.getTable(table_name);
            cache.put(key, table);
        }

        return table;
    }

    public static void clearTableCache() {
        // Drops cached schemas for every connection and account at once.
        cache.clear();
    }

    public static Map<String, Index> GetIndexInfo(ConnectionWrapper cn, String table_name) {
        return cn.getIndexInfo(table_name);
    }

    public static Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        ConnectionFactory factory = cn.getFactory();
        return factory.getMetaList(cn);
    }

    public static Map<String, Object> getEnum(ConnectionWrapper cn, String name) {
        ConnectionFactory factory = cn.getFactory();
        return factory.getEnumInfo(cn, name);
    }

    public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity,
            String... fields) {
        // Requests each listed field by mapping it to 1, with no filter and no ordering.
        Map<String, Object> requires = new HashMap<String, Object>(fields.length);
        for (String field : fields) {
            requires.put(field, 1);
        }
        ConnectionFactory factory = cn.getFactory();
        return factory.query(cn, entity, requires, Collections.<Map<String, Object>>emptyList(),
                Collections.<Map<String, String>>emptyList());
    }

    public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity,
            Map<String, Object> requires, List<Map<String, Object>> filter,
            List<Map<String, String>> orderBy) {
        ConnectionFactory factory = cn.getFactory();
        return factory.query(cn, entity, requires, filter, orderBy);
    }

    public static List<Map<String, Object>> getEntity(ConnectionWrapper cn, String name) {
        ConnectionFactory factory = cn.getFactory();
        return factory.getEntityInfo(cn, name);
    }

    public static List<Map<String, Object>> getEventSrc(ConnectionWrapper cn, String name) {
        ConnectionFactory factory = cn.getFactory();
        return factory.getEventSrcInfo(cn, name);
    }

    public static Map<String, Object> getTableInfo(ConnectionWrapper cn, String name) {
        return cn.getTableInfo(name);
    }

    public static Map<String, Object> getService(ConnectionWrapper cn, String service_name) {
        ConnectionFactory factory = cn.getFactory();
        return factory.getServiceInfo(cn, service_name);
    }

    public static List<Map<String, Object>> getServiceX(ConnectionWrapper cn, String service_name) {
        ConnectionFactory factory = cn.getFactory();
        return factory.getServiceInfoX(cn, service_name);
    }

    public static void test(long dbLink) {
        // Marks the thread as licensed so getConnection skips the license check; the outer finally
        // pops the mark even if opening or testing fails.
        pushResLicense(true);
        try {
            ConnectionWrapper cn = getConnection(dbLink);
            try {
                ConnectionFactory factory = cn.getFactory();
                factory.test(cn);
            } finally {
                // Closes the connection whether or not the test passed.
                cn.close();
            }
        } finally {
            popResLicense();
        }
    }

    /**
     * Per-thread stack of license flags; nested push and pop pairs let inner calls add their own
     * flag without losing the outer one.
     */
    private static final ThreadLocal<LinkedList<Boolean>> resLicense = new ThreadLocal<LinkedList<Boolean>>();

    public static boolean hasResLicense() {
        LinkedList<Boolean> stack = resLicense.get();
        if (stack == null) {
            return false;
        }
        // A single flag is returned as is; with several, any true flag makes the result true.
        if (stack.size() == 1) {
            return stack.peek();
        }
        for (Boolean b : stack) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    public static void pushResLicense(boolean valid) {
        LinkedList<Boolean> stack = resLicense.get();
        if (stack == null) {
            // Creates the stack lazily on the first push for this thread.
            stack = new LinkedList<Boolean>();
            resLicense.set(stack);
        }
        stack.push(valid);
    }

    public static void popResLicense() {
        LinkedList<Boolean> stack = resLicense.get();
        if (stack != null) {
            stack.pop();
            // Removes the thread's stack once the last flag is popped, so later calls on this
            // thread see no stack and hasResLicense returns false.
            if (stack.isEmpty()) {
                resLicense.remove();
            }
        }
    }
}
