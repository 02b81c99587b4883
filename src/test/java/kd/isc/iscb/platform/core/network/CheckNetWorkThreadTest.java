/*
 * Runs network diagnostics through CheckNetWorkThread and reads the text it leaves under
 * check_result in a page cache. Curl, telnet and ping against a local HTTP server must succeed.
 * Telnet and curl against a closed port fail with a reason. A speed test fails for an unknown
 * connection id and for the self connection.
 */
package kd.isc.iscb.platform.core.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 网络诊断（界面线程）：curl、telnet、ping 本机，结果写入页面缓存；连不上的端口和不存在的连接配置报告失败原因。
 */
public class CheckNetWorkThreadTest extends HostTestBase {

    /**
     * run is called on the current thread, so the result is in the cache when it returns. Each
     * call gets its own cache name.
     */
    static String check(String ip, int port, String url, String op, long dblinkId) {
        PageCache cache = new PageCache("t6-net-" + System.nanoTime());
        new CheckNetWorkThread(ip, port, url, cache, op, dblinkId).run();
        return cache.get("check_result");
    }

    @Test
    public void curlTelnetAndPingLocalServer() throws Exception {
        // Port 0 binds a free local port. The /hello handler answers 200 with a fixed body that
        // curl must echo.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", ex -> {
            byte[] body = "hello-t6".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            String curl = check(null, 0, "http://127.0.0.1:" + port + "/hello", "check_curl", 0);
            assertTrue(curl.contains("HTTP 200") && curl.contains("hello-t6"), curl);
            String telnet = check("127.0.0.1", port, null, "check_telnet", 0);
            assertTrue(telnet.startsWith("telnet成功"), telnet);
            String ping = check("127.0.0.1", 0, null, "check_ping", 0);
            assertTrue(ping.startsWith("ping耗时") && ping.contains("127.0.0.1"), ping);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failuresAreReported() throws Exception {
        int closed;
        // The socket is opened only to obtain a free port and closed at once, so nothing listens
        // there.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String telnet = check("127.0.0.1", closed, null, "check_telnet", 0);
        assertTrue(telnet.startsWith("telnet失败") && telnet.contains("失败原因"), telnet);
        String curl = check(null, 0, "http://127.0.0.1:" + closed + "/x", "check_curl", 0);
        assertTrue(curl.contains("Connect"), curl);
        // No connection has this id, so the speed test reports an error.
        String speed = check(null, 0, null, "speed_test", 987654321L);
        assertTrue(speed.startsWith("连接配置网速测试异常"), speed);
        // 本系统连接不支持网速测试
        long link = new DcFixture().srcDs.getDynamicObject("dblink").getLong("id");
        String self = check(null, 0, null, "speed_test", link);
        assertTrue(self.startsWith("连接配置网速测试异常") && self.contains("只有EAS"), self);
    }
}
