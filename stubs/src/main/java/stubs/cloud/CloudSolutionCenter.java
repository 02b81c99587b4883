package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.boot.HostLauncher;
import kd.bos.login.utils.ShaSignUtils;

import stubs.StandInHttp;

/**
 * 替身：代替云端方案中心（公共资源云，iscr_app_apply 的 server_url），供 solution/UpdateCloudSolutionJob、UpdateCloudCnTypeJob、
 * license/UpdateCloudWhiteListJob 与 imp/SolutionSyncCloudUtil 调用。按调用方的做法校验应用（appId）的 HMAC-SHA256 签名，
 * 密钥是该应用的 publickey；签名不对时答复 status=false 与“认证信息不正确”。
 * GET kapi/v2/kdec/iscb/ENTITY/OP：分页（pageNo、pageSize）给出目录中 ENTITY.json（JSON 数组）的行，其他查询参数按同名字段过滤；
 * POST .../uploadSolutionStatistics：接收统计上报（命令 deployStatistics、downloadStatistics、clickStatistics）。
 */
public class CloudSolutionCenter {

    /** 签名与分页用的参数，不是过滤条件 */
    private static final List<String> RESERVED = Arrays.asList("appId", "timestamp", "signature", "signatureNonce", "user",
            "usertype", "Content-Type", "accountId", "parameters", "pageNo", "pageSize");
    private static final List<String> STATISTICS = Arrays.asList("deployStatistics", "downloadStatistics", "clickStatistics");

    private final File dir;
    private final String appId;
    private final String appKey;

    CloudSolutionCenter(File dir, String appId, String appKey) {
        this.dir = dir;
        this.appId = appId;
        this.appKey = appKey;
    }

    /** 在 port 上启动：数据文件在 dir，应用 appId 的签名密钥是 appKey */
    public static HttpServer start(int port, File dir, String appId, String appKey) throws IOException {
        final CloudSolutionCenter cloud = new CloudSolutionCenter(dir, appId, appKey);
        return StandInHttp.serve(port, "/kapi/v2/kdec/", ex -> StandInHttp.reply(ex, 200, cloud.handle(ex)));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(HostLauncher.setting("ISC_CLOUD_PORT", "18092"));
        start(port, new File(HostLauncher.setting("ISC_CLOUD_DIR", "stubs/data/cloud")),
                HostLauncher.setting("ISC_CLOUD_APP_ID", "isc-app"), HostLauncher.setting("ISC_CLOUD_APP_KEY", "isc-app-key"));
        System.out.println("cloud solution centre stand-in on http://127.0.0.1:" + port);
    }

    private Map<String, Object> handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> query = parse(ex.getRequestURI().getRawQuery());
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        if ("POST".equals(ex.getRequestMethod())) {
            // 签名：请求体 + timestamp + signatureNonce，参数在请求头
            String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
            com.sun.net.httpserver.Headers h = ex.getRequestHeaders();
            if (!signed(h.getFirst("appId"), body + h.getFirst("timestamp") + h.getFirst("signatureNonce"), h.getFirst("signature"))) {
                return refuse(res);
            }
            Map<String, Object> content = JSON.parseObject(body).getJSONObject("content");
            String command = content == null ? null : (String) content.get("command");
            if (!STATISTICS.contains(command)) {
                res.put("status", false);
                res.put("message", "不支持的命令：" + command);
                return res;
            }
            System.out.println("statistics " + content);
            res.put("status", true);
            res.put("data", true);
            return res;
        }
        // 签名：按 parameters 所列参数依次拼成 k=v&k=v，再加 timestamp + signatureNonce，参数在查询串
        StringBuilder signed = new StringBuilder();
        for (String k : first(query, "parameters", "").split(",")) {
            signed.append(signed.length() > 0 ? "&" : "").append(k).append('=').append(first(query, k, ""));
        }
        signed.append(first(query, "timestamp", "")).append(first(query, "signatureNonce", ""));
        if (!signed(first(query, "appId", null), signed.toString(), first(query, "signature", null))) {
            return refuse(res);
        }
        // 路径 /kapi/v2/kdec/iscb/ENTITY/OP
        String[] path = ex.getRequestURI().getPath().split("/");
        File file = new File(dir, path[path.length - 2] + ".json");
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (file.isFile()) {
            for (Object row : JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
                if (matches((Map<String, Object>) row, query)) {
                    rows.add((Map<String, Object>) row);
                }
            }
        }
        int pageNo = Integer.parseInt(first(query, "pageNo", "1"));
        int pageSize = Integer.parseInt(first(query, "pageSize", "200"));
        int from = Math.min(rows.size(), (pageNo - 1) * pageSize);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("rows", rows.subList(from, Math.min(rows.size(), from + pageSize)));
        data.put("totalCount", rows.size());
        res.put("status", true);
        res.put("data", data);
        return res;
    }

    private boolean signed(String app, String value, String signature) {
        try {
            return appId.equals(app) && ShaSignUtils.HMACSHA256StrByKey(value, appKey).equals(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, Object> refuse(Map<String, Object> res) {
        res.put("status", false);
        res.put("errorCode", "401");
        res.put("message", "认证信息不正确");
        return res;
    }

    /** 行有的字段按查询参数过滤（多个值为“其一”） */
    private static boolean matches(Map<String, Object> row, Map<String, List<String>> query) {
        for (Map.Entry<String, List<String>> e : query.entrySet()) {
            if (!RESERVED.contains(e.getKey()) && row.containsKey(e.getKey())
                    && !e.getValue().contains(String.valueOf(row.get(e.getKey())))) {
                return false;
            }
        }
        return true;
    }

    private static String first(Map<String, List<String>> query, String name, String def) {
        List<String> v = query.get(name);
        return v == null ? def : v.get(0);
    }

    private static Map<String, List<String>> parse(String rawQuery) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            List<String> values = query.get(k);
            if (values == null) {
                query.put(k, values = new ArrayList<String>());
            }
            values.add(v);
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
