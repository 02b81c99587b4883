package stubs.conn;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * 替身：代替连接类型 ldap 所连的目录服务器——在本进程内启动 UnboundID 内存目录（Maven 仓库的 unboundid-ldapsdk），
 * 监听 127.0.0.1:ISC_LDAP_PORT（默认 53389），根 ISC_LDAP_BASE（默认 dc=isc,dc=local），其下 ou=people 几个用户；
 * 测试用户 uid=isc,ou=people,根 的密码为 ISC_LDAP_PASSWORD（默认 isc）。
 */
public final class LdapServerMain {

    public static void main(String[] args) throws Exception {
        String base = FtpServerMain.setting("ISC_LDAP_BASE", "dc=isc,dc=local");
        String password = FtpServerMain.setting("ISC_LDAP_PASSWORD", "isc");
        int port = Integer.parseInt(FtpServerMain.setting("ISC_LDAP_PORT", "53389"));
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        String dc = base.substring(base.indexOf('=') + 1, base.indexOf(',') < 0 ? base.length() : base.indexOf(','));
        server.add("dn: " + base, "objectClass: top", "objectClass: domain", "dc: " + dc);
        server.add("dn: ou=people," + base, "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: uid=isc,ou=people," + base, "objectClass: inetOrgPerson", "uid: isc", "cn: ISC Test",
                "sn: Test", "mail: isc@example.com", "userPassword: " + password);
        server.add("dn: uid=zhangsan,ou=people," + base, "objectClass: inetOrgPerson", "uid: zhangsan", "cn: 张三",
                "sn: 张", "mail: zhangsan@example.com");
        server.add("dn: uid=lisi,ou=people," + base, "objectClass: inetOrgPerson", "uid: lisi", "cn: 李四",
                "sn: 李", "mail: lisi@example.com");
        server.startListening();
    }
}
