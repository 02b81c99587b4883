package stubs.mc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.boot.HostLauncher;

/**
 * 替身：代替 MC 许可服务器（系统属性 mc.server.url，由 license/n/MCLicenseUtil 经 license/n/LicenseTask 询问）。
 * 一律拒绝：任何租户都没有产品、没有许可（data 为空）；这里不授予任何许可。
 */
public class McLicenseServer {

    /** 已答复的询问数 */
    public static final AtomicInteger ASKED = new AtomicInteger();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/kapi/app/mc/getlicensebytenantid", ex -> {
            try {
                Map<String, Object> res = new LinkedHashMap<String, Object>();
                res.put("status", true);
                res.put("message", "没有许可");
                res.put("data", Collections.emptyList());
                byte[] out = JSON.toJSONString(res).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ASKED.incrementAndGet();
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(HostLauncher.setting("ISC_MC_PORT", "18094"));
        start(port);
        System.out.println("MC licence stand-in on http://127.0.0.1:" + port);
    }
}
