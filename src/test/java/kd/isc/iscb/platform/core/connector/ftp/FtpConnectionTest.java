/*
 * Exercises the preset ftp and apacheftp connection types against a local FTP server. The first
 * test runs one script on each type: it writes a UTF-8 file into a tagged directory, lists the
 * file names there and reads the file back. The second casts the connection to
 * FtpConnectionWrapper and creates a two-level relative directory under a level it has just made.
 * Connections are opened after pushResLicense(true), and popResLicense runs in finally so the push
 * is always undone.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.LocalServers;
import kd.isc.iscb.util.script.Script;

/**
 * 预置的连接类型 ftp、apacheftp 连到本机的 FTP 服务器（stubs/servers.sh），脚本在连接上写入、列出、读取文件。
 */
public class FtpConnectionTest extends HostTestBase {

    /**
     * cn and tag come from the eval context. Example: tag ftp123 writes "你好 ftp123" to
     * /t22_ftp123/a.txt and returns "a.txt,你好 ftp123"; the comma after each listed name is part of
     * the expected string.
     */
    private static final String SCRIPT = "var dir = '/t22_' + tag;"
            + "cn.putBytes(dir, 'a.txt', ('你好 ' + tag).getBytes('UTF-8'), true);"
            + "var names = '';"
            + "for (var f : cn.list(dir, 'FILE')) { names = names + f.name + ','; }"
            + "return names + cn.getString(dir, 'a.txt', 'UTF-8');";

    @Test
    public void scriptPutsListsAndGetsAFile() {
        for (String type : new String[] { "ftp", "apacheftp" }) {
            DynamicObject link = LocalServers.ftp(type, LocalServers.FTP_PASSWORD);
            ConnectionManager.test(link.getLong("id"));
            ConnectionManager.pushResLicense(true);
            try (ConnectionWrapper cn = ConnectionManager.getConnection(link.getLong("id"))) {
                // Type plus nanoTime makes the directory new for each type and run, so the listing
                // holds only a.txt.
                String tag = type + System.nanoTime();
                Map<String, Object> ctx = new HashMap<String, Object>();
                ctx.put("cn", cn);
                ctx.put("tag", tag);
                assertEquals("a.txt,你好 " + tag, Script.compile(SCRIPT).eval(ctx), type);
            } finally {
                ConnectionManager.popResLicense();
            }
        }
    }

    /** apacheftp：第一级已存在时级联创建相对路径的多级目录 */
    @Test
    public void apacheFtpMakesNestedRelativeDirUnderExistingOne() {
        DynamicObject link = LocalServers.ftp("apacheftp", LocalServers.FTP_PASSWORD);
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(link.getLong("id"))) {
            FtpConnectionWrapper ftp = (FtpConnectionWrapper) cn;
            String dir = "t22_d" + System.nanoTime();
            // The first call makes the top level, so the second meets an existing parent, which is
            // the case under test.
            ftp.mkdir(dir);
            ftp.mkdir(dir + "/sub");
            assertTrue(ftp.exists(dir + "/sub/"));
        } finally {
            ConnectionManager.popResLicense();
        }
    }
}
