/*
 * Writes 51 articles to a temporary JSON file, serves them through the CommunitySite stub, and
 * points the task at the stub through the isc_community_url system property. It then runs the task
 * once and queries the saved articles. With 50 articles per page, the 51st forces a second page
 * that holds one article.
 */
package kd.isc.iscb.platform.core.article;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import stubs.community.CommunitySite;

/**
 * 同步社区帖子——从社区站点的替身（stubs.community.CommunitySite）逐页取热门帖子（每页 50 条）并保存，到最后一页为止。
 */
public class IscSyncCommunityArticleTimerTaskTest extends HostTestBase {

    @Test
    public void articlesOfAllPagesAreSaved() throws Exception {
        // Ids start at the current nanoTime, so the id range queried later matches only this run's
        // articles.
        long base = System.nanoTime();
        List<Object> articles = new ArrayList<Object>();
        // 51 articles fill one page of 50 and put one more on a second page.
        for (int i = 0; i < 51; i++) {
            articles.add(JSON.parseObject("{'entity-type':'Article',id:" + (base + i) + ",title:'帖子" + i
                    + "',updatedAt:1700000000000,classifies:[{id:8018,name:'集成',child:{id:9001,name:'集成云'}}]}"));
        }
        File file = File.createTempFile("isc-hot", ".json");
        Files.write(file.toPath(), JSON.toJSONString(articles).getBytes(StandardCharsets.UTF_8));
        HttpServer site = CommunitySite.start(0, file);
        // The stub's actual port is read from its bound address; the property is cleared in
        // finally so later tests don't inherit it.
        System.setProperty("isc_community_url", "http://127.0.0.1:" + site.getAddress().getPort() + "/");
        try {
            new IscSyncCommunityArticleTimerTask().execute(RequestContext.get(), new HashMap<String, Object>());
        } finally {
            System.clearProperty("isc_community_url");
            site.stop(0);
        }
        // The half-open range [base, base + 51) covers exactly the 51 ids written.
        QFilter mine = new QFilter("id", ">=", base).and(new QFilter("id", "<", base + 51));
        assertEquals(51, QueryServiceHelper.query("isc_community_article", "id,group", new QFilter[] {mine}).size());
        // Article 50 is the only one on the second page, so its saved name shows the task went
        // past page one.
        assertEquals("帖子50", QueryServiceHelper.queryOne("isc_community_article", "name",
                new QFilter[] {new QFilter("id", "=", base + 50)}).getString("name"));
    }
}
