/*
 * Connects the preset ldap type to a local directory and tests the link. It then runs a one-line
 * script calling cn.search with the filter (uid=zhangsan) and expects exactly one entry whose cn
 * attribute is 张三. The license push around the connection is undone in finally.
 */
package kd.isc.iscb.platform.core.connector.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.LocalServers;
import kd.isc.iscb.util.script.Script;

/**
 * 预置的连接类型 ldap 连到本机的 LDAP 目录（stubs/servers.sh），脚本在连接上查找条目。
 */
public class LdapConnectionTest extends HostTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void ldapConnectionPassesTheTestAndSearches() {
        DynamicObject link = LocalServers.ldap(LocalServers.LDAP_PASSWORD);
        ConnectionManager.test(link.getLong("id"));
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(link.getLong("id"))) {
            // eval returns an untyped value, so it is cast to a list of attribute maps; that
            // unchecked cast is why the method suppresses the warning.
            List<Map<String, Object>> found = (List<Map<String, Object>>) Script.compile("return cn.search('(uid=zhangsan)');")
                    .eval(Collections.<String, Object>singletonMap("cn", cn));
            assertEquals(1, found.size());
            assertEquals("张三", found.get(0).get("cn"));
        } finally {
            ConnectionManager.popResLicense();
        }
    }
}
