/*
 * Checks the preset connection types the host deploys by saving a link record, calling
 * ConnectionManager.test on its id and matching the cascaded exception message. One test points a
 * k3cloud link at a free local port, so the test must actually reach for the server and be
 * refused. The other loops over mysql, ftp, apacheftp and ldap links built with a wrong password
 * and expects each connector's own login error text.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 宿主部署的预置连接类型（iscb/presets.json）；登录失败时各连接器给出自己的错误。
 */
public class PresetConnectionTypesTest extends HostTestBase {

    /** 星空的连接测试过了连接类型的检查（预置行带测试脚本），去连它的服务器 */
    @Test
    public void k3cloudTestTriesItsServer() throws Exception {
        // Binds an ephemeral port and closes the socket at once, so the port number is known and
        // nothing is listening on it when the link is tested.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DynamicObject link = RemoteDb.link("k3cloud", "127.0.0.1", port, null, "u", "p");
        link.set("http_protocal", "http");
        link.set("data_center", "dc1");
        SaveServiceHelper.save(new DynamicObject[] { link });
        Exception e = assertThrows(Exception.class, () -> ConnectionManager.test(link.getLong("id")));
        String m = StringUtil.getCascadeMessage(e);
        // Both the refusal text and this port number must appear, which shows the failure came
        // from trying this server and not from an earlier check on the connection type.
        assertTrue(m.contains("Connection refused") && m.contains(String.valueOf(port)), m);
    }

    @Test
    public void wrongPasswordGivesTheConnectorsOwnError() {
        String[][] cases = { { "mysql", "Access denied for user" }, { "ftp", "用户名或密码错误" }, { "apacheftp", "530 Access denied" },
                { "ldap", "error code 49" } };
        for (String[] c : cases) {
            // mysql and ldap have their own builders, while both FTP types share LocalServers.ftp,
            // which takes the type name as its first argument.
            DynamicObject link = c[0].equals("mysql") ? LocalServers.mysql("t22_wrong")
                    : c[0].equals("ldap") ? LocalServers.ldap("t22_wrong") : LocalServers.ftp(c[0], "t22_wrong");
            Exception e = assertThrows(Exception.class, () -> ConnectionManager.test(link.getLong("id")), c[0]);
            String m = StringUtil.getCascadeMessage(e);
            assertTrue(m.contains(c[1]), c[0] + ": " + m);
        }
    }
}
