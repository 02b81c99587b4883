package stubs.community;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.boot.HostLauncher;

import stubs.StandInHttp;

/**
 * 替身：代替社区站点的热门帖子接口（knowledgeapi/knowledge/hot），供 article/SyncCommunityArticleJob 同步社区帖子
 * （其地址取系统属性 isc_community_url）。帖子来自给定的文件（JSON 数组），按 page（从 1 起）、pageSize 分页，
 * 答复 content、totalElements、totalPages、last。
 */
public class CommunitySite {

    public static HttpServer start(int port, final File articles) throws IOException {
        return StandInHttp.serve(port, "/knowledgeapi/knowledge/hot", ex -> StandInHttp.reply(ex, 200, page(ex, articles)));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(HostLauncher.setting("ISC_COMMUNITY_PORT", "18093"));
        start(port, new File(HostLauncher.setting("ISC_COMMUNITY_FILE", "stubs/data/community/hot.json")));
        System.out.println("community stand-in on http://127.0.0.1:" + port + "/");
    }

    private static Map<String, Object> page(HttpExchange ex, File articles) throws IOException {
        int page = 1;
        int size = 20;
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith("page=")) {
                page = Integer.parseInt(kv.substring(5));
            } else if (kv.startsWith("pageSize=")) {
                size = Integer.parseInt(kv.substring(9));
            }
        }
        List<Object> all = JSON.parseArray(new String(Files.readAllBytes(articles.toPath()), StandardCharsets.UTF_8));
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        res.put("content", all.subList(from, to));
        res.put("totalElements", all.size());
        res.put("totalPages", (all.size() + size - 1) / size);
        res.put("number", page);
        res.put("last", to >= all.size());
        return res;
    }
}
