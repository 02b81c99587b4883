package kd.isc.iscb.platform.core.connector.jdbc;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.LocalServers;

/**
 * 作业19：预置的连接类型 mysql 连到本机的 MariaDB（stubs/servers.sh）。
 */
public class MySqlConnectionTest extends HostTestBase {

    @Test
    public void mysqlConnectionToMariaDbPassesTheTest() {
        ConnectionManager.test(LocalServers.mysql("isc").getLong("id"));
    }
}
