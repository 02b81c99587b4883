package stubs.conn;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;

/**
 * 替身：代替连接类型 ftp、apacheftp 所连的 FTP 服务器——在本进程内启动 Apache MINA FtpServer（Maven 仓库的 ftpserver-core），
 * 监听 127.0.0.1:ISC_FTP_PORT（默认 52121），被动模式数据端口 ISC_FTP_PASV_PORTS（默认 52130-52139），
 * 一个可写的测试用户 ISC_FTP_USER / ISC_FTP_PASSWORD（默认 isc / isc），主目录 ISC_FTP_DIR。
 */
public final class FtpServerMain {

    public static void main(String[] args) throws Exception {
        File home = new File(setting("ISC_FTP_DIR", "/tmp/isc-servers/ftp"));
        home.mkdirs();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(Integer.parseInt(setting("ISC_FTP_PORT", "52121")));
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassivePorts(setting("ISC_FTP_PASV_PORTS", "52130-52139"));
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(setting("ISC_FTP_USER", "isc"));
        user.setPassword(setting("ISC_FTP_PASSWORD", "isc"));
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);

        FtpServerFactory server = new FtpServerFactory();
        server.addListener("default", listener.createListener());
        server.setUserManager(users);
        server.createServer().start();
    }

    static String setting(String name, String def) {
        String v = System.getProperty(name);
        if (v == null) {
            v = System.getenv(name);
        }
        return v == null ? def : v;
    }
}
