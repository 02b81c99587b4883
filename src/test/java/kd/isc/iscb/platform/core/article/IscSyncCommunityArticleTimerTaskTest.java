package kd.isc.iscb.platform.core.article;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 作业27：同步社区帖子——社区站点访问不到时（这里经本机代理拒绝，不出本机），任务以自己的错误失败，不保存任何帖子。
 */
public class IscSyncCommunityArticleTimerTaskTest extends HostTestBase {

    @Test
    public void unreachableCommunityFailsWithOwnError() throws Exception {
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final StringBuilder request = new StringBuilder();
        Thread t = new Thread(() -> {
            try (Socket s = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                request.append(in.readLine());
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // 读完请求头
                }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (Exception e) {
                // 测试结束
            }
        });
        t.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            IscBizException e = assertThrows(IscBizException.class,
                    () -> new IscSyncCommunityArticleTimerTask().execute(RequestContext.get(), new HashMap<String, Object>()));
            assertTrue(e.getMessage().startsWith("同步社区集成云帖子失败"), e.getMessage());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
            t.join(2000);
        }
        assertTrue(request.toString().startsWith("CONNECT "), request.toString());
        assertFalse(QueryServiceHelper.exists("isc_community_article", new kd.bos.orm.query.QFilter[0]));
    }
}
