/*
 * Builds connection links to MariaDB, FTP and LDAP servers on the local machine, with ports and
 * passwords taken from host settings or their defaults. link first tries a 2-second TCP connect to
 * the port. If nothing answers, it marks the current test as skipped; otherwise it saves a
 * RemoteDb link with the password also in newpwd. mysql, ftp and ldap fill in type, port, database
 * and user, and ldap also stores the base DN in attr1.
 */
package kd.isc.iscb.platform.core.connector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Assumptions;

import kd.bos.boot.HostLauncher;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：指向 stubs/servers.sh 在本机启动的服务器（MariaDB、FTP、LDAP）的连接；服务器不应答时跳过该测试。
 */
public class LocalServers {

    /**
     * Settings are read once at class load, falling back to the given defaults.
     */
    public static final String MYSQL_PORT = HostLauncher.setting("ISC_MYSQL_PORT", "53306");
    public static final String FTP_PORT = HostLauncher.setting("ISC_FTP_PORT", "52121");
    public static final String LDAP_PORT = HostLauncher.setting("ISC_LDAP_PORT", "53389");
    public static final String LDAP_BASE = HostLauncher.setting("ISC_LDAP_BASE", "dc=isc,dc=local");
    public static final String FTP_PASSWORD = HostLauncher.setting("ISC_FTP_PASSWORD", "isc");
    public static final String LDAP_PASSWORD = HostLauncher.setting("ISC_LDAP_PASSWORD", "isc");

    /** 连接类型 type 到本机端口 port 的连接（newpwd 为密码）；端口无应答时跳过 */
    public static DynamicObject link(String type, String port, String database, String user, String password) {
        // The probe socket only checks that something accepts a connection; try-with-resources
        // closes it straight away.
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 2000);
        } catch (IOException e) {
            // A false assumption aborts the test as skipped, so no link is created for a missing
            // server.
            Assumptions.assumeTrue(false, "no " + type + " server at 127.0.0.1:" + port + " (bash stubs/servers.sh)");
        }
        DynamicObject link = RemoteDb.link(type, "127.0.0.1", Integer.parseInt(port), database, user, password);
        // The password goes to RemoteDb.link and is also set as newpwd; the link is then saved
        // again.
        link.set("newpwd", password);
        SaveServiceHelper.save(new DynamicObject[] { link });
        return link;
    }

    public static DynamicObject mysql(String password) {
        return link("mysql", MYSQL_PORT, "isc", "isc", password);
    }

    public static DynamicObject ftp(String type, String password) {
        // The caller chooses the connection type, so FTP variants can share this server; the user
        // comes from ISC_FTP_USER.
        return link(type, FTP_PORT, null, HostLauncher.setting("ISC_FTP_USER", "isc"), password);
    }

    public static DynamicObject ldap(String password) {
        // The user is a DN under LDAP_BASE, and the base is stored in attr1 with a second save.
        DynamicObject link = link("ldap", LDAP_PORT, null, "uid=isc,ou=people," + LDAP_BASE, password);
        link.set("attr1", LDAP_BASE);
        SaveServiceHelper.save(new DynamicObject[] { link });
        return link;
    }
}
