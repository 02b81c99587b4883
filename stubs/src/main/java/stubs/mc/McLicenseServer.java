package stubs.mc;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import kd.bos.boot.HostLauncher;

import stubs.StandInHttp;

/**
 * 替身：代替 MC 许可服务器（系统属性 mc.server.url，由 license/n/MCLicenseUtil 经 license/n/LicenseTask 询问）。
 * 一律拒绝：任何租户都没有产品、没有许可（data 为空）；这里不授予任何许可。
 */
public class McLicenseServer {

    /** 已答复的询问数 */
    public static final AtomicInteger ASKED = new AtomicInteger();

    public static HttpServer start(int port) throws IOException {
        return StandInHttp.serve(port, "/kapi/app/mc/getlicensebytenantid", ex -> {
            // The request body and tenant id are never read; a real MC server answers per tenant.
            Map<String, Object> res = new LinkedHashMap<String, Object>();
            res.put("status", true);
            res.put("message", "没有许可");
            res.put("data", Collections.emptyList());
            StandInHttp.reply(ex, 200, res);
            ASKED.incrementAndGet();
        });
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(HostLauncher.setting("ISC_MC_PORT", "18094"));
        start(port);
        System.out.println("MC licence stand-in on http://127.0.0.1:" + port);
    }
}
