/*
 * Builds test data for a "remote" business system: a PostgreSQL database beside the host database,
 * isc_database_link and isc_data_source records pointing at it, and a bos_user row for the current
 * user. url() derives the remote database name and creates the database and its two tables once
 * per JVM. open() and pgLink() both go through url(), so either can trigger that setup. Records
 * are saved at once and numbered with System.nanoTime() so repeated calls don't collide.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import kd.bos.boot.HostLauncher;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：作“远程”业务系统的 PostgreSQL 库（宿主库名加 _remote，同一服务器），其中几张表，以及指向它的连接和数据源。
 */
public class RemoteDb {
    /**
     * Settings come from HostLauncher.setting with local defaults; the remote database sits on the
     * same server and uses the same credentials.
     */
    static final String HOST_URL = HostLauncher.setting("ISC_DB_URL", "jdbc:postgresql://127.0.0.1:55432/isc");
    static final String USER = HostLauncher.setting("ISC_DB_USER", "isc");
    static final String PASSWORD = HostLauncher.setting("ISC_DB_PASSWORD", "isc");

    /**
     * Read and set only inside the synchronized url(), so the database and tables are built at
     * most once per JVM.
     */
    private static boolean created;

    /** 远程库的 JDBC URL；第一次调用时建库并重建表 t5r_customer、t5r_order。 */
    public static synchronized String url() throws Exception {
        int slash = HOST_URL.lastIndexOf('/');
        int q = HOST_URL.indexOf('?', slash);
        String db = HOST_URL.substring(slash + 1, q < 0 ? HOST_URL.length() : q) + "_remote";
        String url = HOST_URL.substring(0, slash + 1) + db;
        if (!created) {
            // CREATE DATABASE has to run on a connection to a database that already exists, so
            // this step uses the host URL and looks in pg_database first to avoid an error when
            // the database is already there.
            try (Connection cn = DriverManager.getConnection(HOST_URL, USER, PASSWORD); Statement st = cn.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + db + "'");
                if (!rs.next()) {
                    st.execute("CREATE DATABASE " + db);
                }
            }
            try (Connection cn = DriverManager.getConnection(url, USER, PASSWORD); Statement st = cn.createStatement()) {
                // t5r_order is dropped before t5r_customer, and both are recreated empty on the
                // first call in each JVM, so rows from earlier runs are wiped.
                st.execute("DROP TABLE IF EXISTS t5r_order");
                st.execute("DROP TABLE IF EXISTS t5r_customer");
                st.execute("CREATE TABLE t5r_customer (fid bigint PRIMARY KEY, fnumber varchar(30) NOT NULL, fname varchar(80))");
                st.execute("CREATE TABLE t5r_order (fid bigint PRIMARY KEY, fcustomer bigint, famount decimal(12,2), fdate timestamp)");
            }
            // If any statement above throws, created stays false and the next call repeats the
            // whole setup.
            created = true;
        }
        return url;
    }

    public static Connection open() throws Exception {
        return DriverManager.getConnection(url(), USER, PASSWORD);
    }

    /** 建一个连接（isc_database_link）。 */
    public static DynamicObject link(String type, String ip, int port, String database, String user, String password) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        // The same nanoTime-based value is used as number and name, keeping each link unique. The
        // port is stored as a string, and callers such as the hub and self links pass null for ip,
        // database and credentials.
        String number = "t5cn_" + System.nanoTime();
        o.set("number", number);
        o.set("name", number);
        o.set("database_type", type);
        o.set("server_ip", ip);
        o.set("server_port", String.valueOf(port));
        o.set("sql_database", database);
        o.set("user", user);
        o.set("password", password);
        o.set("enable", "1");
        o.set("createtime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    /** 指向远程库的 PostgreSQL 连接。 */
    public static DynamicObject pgLink() throws Exception {
        String url = url();
        String hostPort = url.substring("jdbc:postgresql://".length(), url.lastIndexOf('/'));
        String db = url.substring(url.lastIndexOf('/') + 1);
        int colon = hostPort.indexOf(':');
        return link("PostgreSQL", hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)), db, USER, PASSWORD);
    }

    /** 使用该连接的数据源（isc_data_source）。 */
    public static DynamicObject dataSource(DynamicObject link) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
        String number = "t5ds_" + System.nanoTime();
        o.set("number", number);
        o.set("name", number);
        o.set("dblink", link);
        o.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { o });
        // Reloads by primary key, so the caller gets the record as stored, with the dblink
        // reference loaded.
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), "isc_data_source");
    }

    /** 当前用户（请求上下文的用户 ID 1）：宿主库的用户表中没有时补上，保存带创建人的单据、代理用户要用 */
    public static synchronized DynamicObject currentUser() {
        // Inserts user id 1 only when no such row exists, and the method is synchronized so
        // concurrent callers don't both insert it. The final load returns the row either way.
        kd.bos.orm.query.QFilter byId = new kd.bos.orm.query.QFilter("id", "=", 1L);
        if (BusinessDataServiceHelper.loadSingle("bos_user", "id", new kd.bos.orm.query.QFilter[] { byId }) == null) {
            DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bos_user");
            admin.set("id", 1L);
            admin.set("number", "administrator");
            admin.set("name", "administrator");
            SaveServiceHelper.save(new DynamicObject[] { admin });
        }
        return BusinessDataServiceHelper.loadSingle(1L, "bos_user");
    }
}
