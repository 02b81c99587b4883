/*
 * Connects the preset mysql type to a local MariaDB. A table is first created directly over JDBC.
 * The link must then pass ConnectionManager.test, and the metadata list read on a connection
 * opened under pushResLicense(true) must include that table. popResLicense runs in finally so the
 * push is undone even if the assertion fails.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.LocalServers;
import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 预置的连接类型 mysql 连到本机的 MariaDB（stubs/servers.sh），并列出其中的表。
 */
public class MySqlConnectionTest extends HostTestBase {

    @Test
    public void mysqlConnectionToMariaDbPassesTheTestAndListsItsTables() throws Exception {
        DynamicObject link = LocalServers.mysql("isc");
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + LocalServers.MYSQL_PORT + "/isc", "isc", "isc");
                Statement st = cn.createStatement()) {
            // IF NOT EXISTS lets the test run again on the same database without an error.
            st.execute("CREATE TABLE IF NOT EXISTS t22_customer (fid bigint PRIMARY KEY, fname varchar(80))");
        }
        ConnectionManager.test(link.getLong("id"));
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(link.getLong("id"))) {
            // getMetaList returns a map keyed by object name, so the created table must show up as
            // a key.
            Map<String, MetaType> metas = ConnectionManager.getMetaList(cn);
            assertTrue(metas.containsKey("t22_customer"), metas.toString());
        } finally {
            ConnectionManager.popResLicense();
        }
    }
}
