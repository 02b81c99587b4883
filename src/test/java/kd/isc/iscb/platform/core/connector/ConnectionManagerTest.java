/*
 * Exercises ConnectionManager against a PostgreSQL server, local connection types, an HTTP server
 * inside the test and closed ports. The tests cover connection tests, licence-gated JDBC access, a
 * two-key batch save and metadata sync of table names. They also cover failure reporting for bad
 * logins, unknown types, wrong OLAP settings and unreachable servers. registerType saves or
 * updates a connection type and reloads FactoryManager so the type can be used at once. local
 * builds OLAP and current-database links, putting the secret in the field each type reads.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.boot.HostLauncher;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.platform.core.meta.SyncMetaListTask;
import kd.isc.iscb.platform.core.meta.SyncMetaListTaskTest;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 连接的创建与测试。
 */
public class ConnectionManagerTest extends HostTestBase {

    @Test
    public void testPostgreSqlConnectionAndReadItsTables() throws Exception {
        DynamicObject link = RemoteDb.pgLink();
        ConnectionManager.test(link.getLong("id"));
        // A second link is copied from the same settings and switched to PostgreSQL_New before
        // saving, so both PostgreSQL factories are tested against one server.
        DynamicObject newPg = RemoteDb.pgLink();
        newPg.set("database_type", "PostgreSQL_New");
        SaveServiceHelper.save(new DynamicObject[] { newPg });
        ConnectionManager.test(newPg.getLong("id"));

        // 表清单由元数据同步读取（同步自己取得连接的许可）
        DynamicObject ds = RemoteDb.dataSource(newPg);
        // The table list comes from the metadata sync, which gets its own licence, rather than
        // from a connection this test opens.
        assertTrue(SyncMetaListTask.start(ds.getLong("id"), false, null));
        Set<String> tables = SyncMetaListTaskTest.waitSynced(ds, 2).keySet();
        assertTrue(tables.containsAll(Arrays.asList("t5r_customer", "t5r_order")), tables.toString());
    }

    /** PostgreSQL 连接批量保存（两个候选键）：已存在的行只更新两键都相同的那一行，第一个键相同的其它行不动 */
    @Test
    public void postgreSqlBatchSaveWithTwoKeysUpdatesOnlyTheMatchingRow() throws Exception {
        // Both rows share fcustomer 1 and differ only in fmaterial, so matching on the first key
        // alone would hit both.
        try (Connection c = RemoteDb.open(); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS t5r_price");
            st.execute("CREATE TABLE t5r_price (fcustomer bigint, fmaterial varchar(30), fprice varchar(30))");
            st.execute("INSERT INTO t5r_price VALUES (1, 'M1', 'old1'), (1, 'M2', 'old2')");
        }
        DynamicObject link = RemoteDb.pgLink();
        // Without this licence push, getConnection is refused, as the licence test below shows;
        // pop is in finally so the licence isn't left on the stack.
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(link.getLong("id"))) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("fcustomer", 1L);
            row.put("fmaterial", "M1");
            row.put("fprice", "new1");
            // The "$" entry lists fcustomer and fmaterial as the key pair for "_SAVE". The row (1,
            // M1) matches only the first existing row, which gives [M1=new1, M2=old2]; matching on
            // fcustomer alone would also overwrite M2.
            cn.getFactory().doBatchBizAction(cn, "t5r_price", new ArrayList<Map<String, Object>>(Collections.singletonList(row)), "fcustomer",
                    Collections.singletonMap("$", Arrays.asList("fcustomer", "fmaterial")), "_SAVE", null);
        } finally {
            ConnectionManager.popResLicense();
        }
        List<String> rows = new ArrayList<String>();
        try (Connection c = RemoteDb.open(); Statement st = c.createStatement()) {
            // Ordering by fmaterial makes the string compared below deterministic.
            try (ResultSet rs = st.executeQuery("SELECT fmaterial, fprice FROM t5r_price ORDER BY fmaterial")) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + "=" + rs.getString(2));
                }
            }
            st.execute("DROP TABLE t5r_price");
        }
        assertEquals("[M1=new1, M2=old2]", rows.toString());
    }

    /** 连接测试报告无法登录（本机库按 trust 认证，用不存在的用户）；测试之外取 JDBC 连接要占用许可，宿主许可服务拒绝 */
    @Test
    public void failedLoginAndMissingLicenceAreReported() throws Exception {
        DynamicObject good = RemoteDb.pgLink();
        // Same server and database as the good link, but with user t5_nobody, so only the login
        // can fail.
        DynamicObject bad = RemoteDb.link("PostgreSQL", good.getString("server_ip"), Integer.parseInt(good.getString("server_port")),
                good.getString("sql_database"), "t5_nobody", "x");
        Exception e = assertThrows(Exception.class, () -> ConnectionManager.test(bad.getLong("id")));
        // The cascaded message must name the failing link's number.
        assertTrue(StringUtil.getCascadeMessage(e).contains(bad.getString("number")), StringUtil.getCascadeMessage(e));

        // A plain getConnection, with no licence pushed, must be refused with a message containing
        // "许可".
        e = assertThrows(Exception.class, () -> ConnectionManager.getConnection(good.getLong("id")));
        assertTrue(e.getMessage().contains("许可"), e.getMessage());
    }

    /** 未登记的连接类型不能连接 */
    @Test
    public void unknownTypeIsRefused() {
        // Port 1 and an unregistered type; the refusal must say "未注册" rather than attempt a
        // connection.
        DynamicObject unknown = RemoteDb.link("t5_no_such_type", "127.0.0.1", 1, null, null, null);
        Exception e = assertThrows(Exception.class, () -> ConnectionManager.test(unknown.getLong("id")));
        assertTrue(StringUtil.getCascadeMessage(e).contains("未注册"), StringUtil.getCascadeMessage(e));
    }

    /**
     * 本系统、虚拟连接、OLAP（宿主内存中的 OLAP 服务）、当前库（连接类型登记的工厂）可在本机连通（界面“测试连接”的结果）；
     * OLAP 密码错或服务器未知、当前库路由未知时结果为失败，带该连接的编码和原因
     */
    @Test
    public void localConnectionTypesPassTheTest() throws Exception {
        // CurrentDB is registered with its factory class and no scripts before any CurrentDB link
        // is tested.
        registerType("CurrentDB", "kd.isc.iscb.platform.core.connector.curdb.CurrentDBConnectionFactory", null, null);
        String olapUser = HostLauncher.setting("ISC_OLAP_USER", "isc");
        String olapPassword = HostLauncher.setting("ISC_OLAP_PASSWORD", "isc");
        // ISC_OLAP_HOSTS may list several hosts; only the first, trimmed, is used.
        String olapHost = HostLauncher.setting("ISC_OLAP_HOSTS", "127.0.0.1,localhost").split(",")[0].trim();
        // Self, DummyConnector, OLAP and CurrentDB links must each report success true from
        // testConnection.
        for (DynamicObject link : new DynamicObject[] { RemoteDb.link("self", null, 0, null, null, null),
                RemoteDb.link("DummyConnector", null, 0, null, null, null),
                local("KD_OLAP", olapHost, olapUser, olapPassword), local("CurrentDB", null, null, "ISCB") }) {
            Map<String, Object> r = DataCopyOpenApi.testConnection(link.getString("number"));
            assertEquals(Boolean.TRUE, r.get("success"), link.getString("database_type") + ": " + r);
        }
        // Each row holds the type, host, user and secret, followed by the text the failure message
        // must contain.
        String[][] refused = { { "KD_OLAP", olapHost, olapUser, olapPassword + "x", "wrong user name or password" },
                { "KD_OLAP", "t5-unknown-olap-host", olapUser, olapPassword, "unknown host" },
                { "CurrentDB", null, null, "t5_no_route", "数据库类型不支持" } };
        for (String[] c : refused) {
            DynamicObject link = local(c[0], c[1], c[2], c[3]);
            Map<String, Object> r = DataCopyOpenApi.testConnection(link.getString("number"));
            String message = String.valueOf(r.get("message"));
            assertEquals(Boolean.FALSE, r.get("success"), c[4]);
            // The message must contain both the expected reason and the link's number.
            assertTrue(message.contains(c[4]) && message.contains(link.getString("number")), message);
        }
    }

    /** 本机的连接：OLAP 用 server_ip、user、newpwd（密码），当前库用 attr1（路由） */
    private static DynamicObject local(String type, String ip, String user, String secret) {
        // The password argument is null; the secret is set on the next line in the field this type
        // reads.
        DynamicObject link = RemoteDb.link(type, ip, 0, "t5cube", user, null);
        // KD_OLAP takes the secret as its password in newpwd, and any other type takes it as the
        // route in attr1.
        link.set("KD_OLAP".equals(type) ? "newpwd" : "attr1", secret);
        SaveServiceHelper.save(new DynamicObject[] { link });
        return link;
    }

    /** 脚本定义的 Web API 连接类型：登录脚本取会话，测试脚本带会话访问本机 HTTP 服务 */
    @Test
    public void scriptedWebApiConnectionLogsInAndTests() throws Exception {
        // Synchronized because the handler runs on the server's threads, not the test thread.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            seen.add(ex.getRequestURI().toString());
            // /login answers "tok42" and every other path answers "pong".
            byte[] body = (ex.getRequestURI().getPath().equals("/login") ? "tok42" : "pong").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            String type = "t5web_" + System.nanoTime();
            // The test script calls /ping with $session, which holds what the login script
            // returned.
            registerType(type, "kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory",
                    "return HttpAccess($website + '/login?u=' + $user, 'GET').result;",
                    "return HttpAccess($website + '/ping?s=' + $session, 'GET').result;");
            DynamicObject link = RemoteDb.link(type, "127.0.0.1", http.getAddress().getPort(), null, "bob", "pw");
            link.set("http_protocal", "http");
            SaveServiceHelper.save(new DynamicObject[] { link });
            ConnectionManager.test(link.getLong("id"));
            // The order of requests shows that login ran first and that its "tok42" reached the
            // test script.
            assertEquals("[/login?u=bob, /ping?s=tok42]", seen.toString());
        } finally {
            http.stop(0);
        }
    }

    /** 只能连远程系统的类型：连到本机无人监听的端口时，连接测试给出失败而不挂起 */
    @Test
    public void remoteOnlyTypesReportUnreachableServer() throws Exception {
        // FTP and LDAP are registered under test numbers with their factory classes and no
        // scripts.
        registerType("t5ftp", "kd.isc.iscb.platform.core.connector.ftp.FtpConnectionFactory", null, null);
        registerType("t5ldap", "kd.isc.iscb.platform.core.connector.ldap.LdapConnectionFactory", null, null);
        // 预置的连接类型：星空按脚本连接类型登记
        registerType("k3cloud", "kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyConnectFactory", "return null;",
                "return HttpAccess($website + '/k3cloud/', 'GET').code;");
        int port;
        // Binding port 0 and then closing the socket leaves a port number with nothing listening
        // on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Every type gets the same host, port, database and credentials, plus protocol, data
        // center and proxy user.
        for (String type : new String[] { "mysql", "sqlserver", "oracle", "Dm", "t5ftp", "t5ldap", "k3cloud", "eas", "db_proxy", "ierp" }) {
            DynamicObject link = RemoteDb.link(type, "127.0.0.1", port, "db", "u", "p");
            link.set("http_protocal", "http");
            link.set("data_center", "dc1");
            link.set("ierp_proxy_user", RemoteDb.currentUser());
            SaveServiceHelper.save(new DynamicObject[] { link });
            long start = System.currentTimeMillis();
            Exception e = assertThrows(Exception.class, () -> ConnectionManager.test(link.getLong("id")), type);
            String m = StringUtil.getCascadeMessage(e);
            // && binds tighter than ||, so either "Connection refused" appears, or "onnection"
            // (either case of C) appears together with the port.
            assertTrue(m.contains("Connection refused") || m.contains("onnection") && m.contains(String.valueOf(port)), type + ": " + m);
            // Each failure must come within 30 seconds, which shows the test doesn't hang on the
            // dead port.
            assertTrue(System.currentTimeMillis() - start < 30000, type);
        }
    }

    /** 登记连接类型（isc_connection_type）并让工厂管理器重新加载 */
    static void registerType(String number, String factoryClass, String loginScript, String testScript) {
        // An existing type is reloaded in full, so saving updates it instead of adding a second
        // type with the same number.
        DynamicObject t = BusinessDataServiceHelper.loadSingle("isc_connection_type", "id",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("number", "=", number) });
        t = t == null ? BusinessDataServiceHelper.newDynamicObject("isc_connection_type")
                : BusinessDataServiceHelper.loadSingle(t.getPkValue(), "isc_connection_type");
        t.set("number", number);
        t.set("name", number);
        t.set("enable", "1");
        t.set("factory_class", factoryClass);
        t.set("login_script_tag", loginScript);
        t.set("test_script_tag", testScript);
        SaveServiceHelper.save(new DynamicObject[] { t });
        // Reloads factories so the saved type and its factory class take effect for later
        // connections.
        FactoryManager.resetEnvironment();
    }
}
