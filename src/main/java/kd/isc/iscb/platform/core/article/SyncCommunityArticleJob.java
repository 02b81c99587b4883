/*
 * Pulls hot community posts page by page over HTTP and stores them as article and category
 * records, running as a Job that reports progress and a summary. run calls syncData, which
 * requests pages until a response marks the last page or comes back null. Each page's content list
 * goes to parseContent, which builds category records from each post's classifies chains and one
 * article record per post, then saves categories before articles. The total field and the success
 * and failed counters are shared with getRealtimeProgress and getJobSummary. A map of category ids
 * shared across pages keeps a category from being built again later in the same run.
 */
package kd.isc.iscb.platform.core.article;

import com.alibaba.fastjson.JSON;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class SyncCommunityArticleJob implements Job {
    private static final Log LOGGER = LogFactory.getLog(SyncCommunityArticleJob.class);
    /**
     * A single static factory is returned by getFactory for every instance.
     */
    public static final SyncCommunityArticleJobFactory SYNC_FACTORY = new SyncCommunityArticleJobFactory();
    private String title;
    private String param;
    private static final String ISC_ARTICLE_CATEGORY = "isc_article_category";
    private static final String ISC_COMMUNITY_ARTICLE = "isc_community_article";
    public SyncCommunityArticleJob(String title, String param) {
        this.title = title;
        this.param = param;
    }
    /**
     * Written by syncData from each page's totalElements and read by getRealtimeProgress. It is
     * volatile so that a read from another thread sees the latest value.
     */
    private volatile int total = 0;
    /**
     * Counted per page in parseContent. success grows by the number of saved articles, and failed
     * grows by the page's post count when anything on that page throws.
     */
    private final AtomicInteger success = new AtomicInteger(0);
    private final AtomicInteger failed = new AtomicInteger(0);

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return SYNC_FACTORY;
    }

    @Override
    public long getOwnerId() {
        // The hash is taken over a fixed string, so every instance reports the same owner id.
        return Math.abs(Hash.mur64("SyncCommunityArticleJob".getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public synchronized Progress getRealtimeProgress() {
        MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge("同步中，总计：%1$s，成功：%2$s， 失败：%3$s", "SyncCommunityArticleJob_12", "isc-iscb-platform-core");
        String s = String.format(multiLangEnumBridge.loadKDString(), total, success.get(), failed.get());
        return new Progress(total, success.get() + failed.get(), s);
    }

    @Override
    public String getJobSummary() {
        StringBuilder builder = new StringBuilder();
        // The reported total is success plus failed, not the total field. For example, 48 saved
        // and 2 failed report total 50 and success 48, and the failed part is added only because
        // failed is above zero.
        builder.append(String.format(ResManager.loadKDString("同步完成，总数：%1$s；成功：%2$s", "SyncCommunityArticleJob_3", "isc-iscb-platform-core"), success.get() + failed.get(), success));
        if (failed.get() > 0) {
            builder.append(String.format(ResManager.loadKDString("；失败：%s", "SyncCommunityArticleJob_5", "isc-iscb-platform-core"), failed));
        }
        return builder.toString();
    }

    @Override
    public void run() {
        try {
            syncData();
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("同步社区集成云帖子失败，原因：%s", "SyncCommunityArticleJob_13", "isc-iscb-platform-core"), StringUtil.getCascadeMessage(e)), e);
        }
    }

    /**
     * 同步数据
     */
    private void syncData() {
        Map<Long, String> categoryinfo = new HashMap<>();
        // Pages are 1-based, because page is incremented before the first request.
        int page = 0;
        boolean last = false;
        while (!last) {
            page++;
            Map<String, Object> result = queryArticlesFromCommunity(page);
            if (result != null) {
                last = D.x(result.get("last"));
                // total is overwritten on every page, so it always reflects the most recent
                // response.
                total = D.i(result.get("totalElements"));
                Object content = result.get("content");
                if (content instanceof List) {
                    parseContent(categoryinfo, (List<Map<String, Object>>)content);
                } else {
                    throw new IscBizException(
                            String.format(ResManager.loadKDString("调用社区接口查询的content数据不是list结构：%s", "SyncCommunityArticleJob_14", "isc-iscb-platform-core"), content));
                }
            } else {
                // A null response ends the loop as if it were the last page.
                last = true;
            }
        }
    }

    /**
     * 解析内容并保存为帖子和类目
     *
     * @param categoryinfo 类目信息
     * @param contents 内容
     */
    private void parseContent(Map<Long, String> categoryinfo, List<Map<String, Object>> contents) {
        // The size is taken up front so that a failing page counts all of its posts as failed, not
        // only those processed before the error.
        int size = contents.size();
        List<DynamicObject> articles = new ArrayList<>(size);
        List<DynamicObject> categories = new ArrayList<>();
        try {
            for (Map<String, Object> content : contents) {
                handleCategory(content, categories, categoryinfo);
                handleArticle(content, articles);
            }
            SaveServiceHelper.save(categories.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(articles.toArray(new DynamicObject[0]));
            success.addAndGet(articles.size());
        } catch (Exception e) {
            failed.addAndGet(size);
            LOGGER.error("同步社区集成云帖子失败，原因", e);
        }
    }

    /**
     * 处理贴子类目
     * @param content 内容
     * @param categories 类目集合
     * @param categoryinfo 类目信息
     */
    private void handleCategory(Map<String, Object> content, List<DynamicObject> categories, Map<Long, String> categoryinfo) {
        // Each classifies entry starts a chain at the root, with parent 0 and an empty prefix.
        // parseChild reads only the entry's child, so the entry's own node is never stored as a
        // category.
        List<Map<String, Object>> classInfo = (List<Map<String, Object>>)content.get("classifies");
        for (Map<String, Object> info : classInfo) {
            parseChild(info, categories, categoryinfo, 0, "");
        }
    }

    /**
     * 解析贴子类目子节点
     * @param info 类目信息
     * @param categories 类目集合
     * @param categoryinfo 类目信息
     * @param parentId 父节点id
     * @param prefix 前缀
     */
    private void parseChild(Map<String, Object> info, List<DynamicObject> categories, Map<Long, String> categoryinfo, long parentId, String prefix) {
        // Only a Map child continues the chain, so a missing or non-map child ends the recursion.
        Object child = info.get("child");
        if (child instanceof Map) {
            Map<String, Object> childMap = (Map<String, Object>)child;
            long id = D.l(childMap.get("id"));
            String cate_prefix = categoryinfo.get(id);
            if (cate_prefix != null) {
                // 目录已存在，解析子节点"child"
                parseChild(childMap, categories, categoryinfo, id, cate_prefix);
            } else {
                // 创建新类目
               prefix = createCategory(categories, parentId, childMap, id, prefix);
                // The new long number is recorded so that later nodes and pages reuse it. For a
                // chain 5 → 7, it stores mur24(5) for node 5 and mur24(5).mur24(7) for node 7.
                categoryinfo.put(id, prefix);
                parseChild(childMap, categories, categoryinfo, id, prefix);
            }
        }
    }

    /**
     * 创建新类目
     * @param categories 类目
     * @param parentId 父节点id
     * @param childMap 子节点
     * @param id 子节点id
     * @param prefix 前缀
     * @return 类目长编码
     */
    private String createCategory(List<DynamicObject> categories, long parentId, Map<String, Object> childMap, long id, String prefix) {
        // When the id already exists, the stored category is loaded and updated in place;
        // otherwise a new record is created that keeps the community id.
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject category;
        if (QueryServiceHelper.exists(ISC_ARTICLE_CATEGORY, new QFilter[] {qFilter})) {
            category = BusinessDataServiceHelper.loadSingle(id, ISC_ARTICLE_CATEGORY);
        } else {
            category = BusinessDataServiceHelper.newDynamicObject(ISC_ARTICLE_CATEGORY);
            category.set("id", id);
        }
        // The number comes from Hash.mur24 of the id, so the same community id always gets the
        // same number.
        String number = Hash.mur24(id);
        category.set("number", number);
        category.set("name", D.s(childMap.get("name")));
        category.set("parent", parentId);
        category.set("enable", 1);
        category.set("status", "C");
        category.set("createtime", D.t(System.currentTimeMillis()));
        String longNumber;
        // Roots (parent 0) use the number alone. Children join the parent's long number and their
        // own number with a dot.
        if (parentId == 0) {
            longNumber = number;
            category.set("longnumber", longNumber);
        } else {
            longNumber = prefix + "." + number;
            category.set("longnumber", longNumber);
        }
        // The category is only queued here; parseContent saves the whole list.
        categories.add(category);
        return longNumber;
    }

    /**
     * 处理贴子
     * @param content 类目信息
     * @param articles 贴子
     */
    private void handleArticle(Map<String, Object> content, List<DynamicObject> articles) {
        // xId must split into exactly two hyphen-separated parts. For example, "Article-123" gives
        // [Article, 123]. A hyphen inside either value, or an empty id ("Article-" splits to one
        // part), changes the count and throws.
        String xId = D.s(content.get("entity-type")) + '-' + D.s(content.get("id"));
        String[] parts = xId.split("-");
        if (parts.length == 2) {
            long id = D.l(content.get("id"));
            String articleType = parts[0];
            String articleTitle = getTitle(content, articleType);
            // Answers link under their question, so the path is the question id; the other types
            // use the post id.
            String path = "Answer".equals(articleType) ? D.s(((Map<String, Object>)content.get("question")).get("id")) : parts[1];
            String url =  getUrl(articleType, path, id);
            createArticle(content, articles, id, articleType, articleTitle, url);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("解析xId元素数据结构异常，数据是：%s", "SyncCommunityArticleJob_17", "isc-iscb-platform-core"), xId));
        }
    }

    /**
     * 获取主题
     * @param content 内容
     * @param articleType 帖子类型
     * @return 帖子标题
     */
    private String getTitle(Map<String, Object> content, String articleType) {
        String articleTitle;
        // Answers have no title of their own here and take the title of their question.
        if ("Answer".equals(articleType)) {
            articleTitle = D.s(((Map<String, Object>)content.get("question")).get("title"));
        } else {
            articleTitle = D.s(content.get("title"));
        }
        return articleTitle;
    }

    /**
     * 按帖子类型拼接帖子url
     * @param articleType 帖子类型
     * @param path 路径
     * @param id 帖子id
     * @return 帖子url
     */
    private String getUrl(String articleType, String path, long id) {
        String url = getCommunityUrl();
            // Example: an Answer with id 9 whose question id is 4 gives the base URL plus
            // "questions/4/answers/9".
            if ("Article".equals(articleType)) {
                url += "article/" + path;
            } else if ("LearningCourse".equals(articleType)) {
                url += "school/" + path;
            } else if ("Answer".equals(articleType)) {
                url += "questions/" + path + "/answers/" + id;
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("同步社区集成云帖子,未知帖子类型:%s", "SyncCommunityArticleJob_15", "isc-iscb-platform-core"), articleType));
            }
        return url;
    }

    /**
     * 创建或更新帖子
     * @param content 帖子内容
     * @param articles 帖子
     * @param id 帖子id
     * @param articleType 帖子类型
     * @param articleTitle 帖子主题
     * @param url 路径
     */
    private void createArticle(Map<String, Object> content, List<DynamicObject> articles, long id, String articleType, String articleTitle, String url) {
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject article;
        // An existing article is loaded and updated in place; otherwise a new one is created that
        // keeps the community id.
        if (QueryServiceHelper.exists(ISC_COMMUNITY_ARTICLE, new QFilter[] {qFilter})) {
            article = BusinessDataServiceHelper.loadSingle(id, ISC_COMMUNITY_ARTICLE);
        } else {
            article = BusinessDataServiceHelper.newDynamicObject(ISC_COMMUNITY_ARTICLE);
            article.set("id", id);
        }
        // The number joins type and id, for example "Article-123", and is passed through
        // StringUtil.trim with a bound of 150, as is the name.
        article.set("number", StringUtil.trim(articleType + "-" + id, 150));
        article.set("name", StringUtil.trim(articleTitle, 150));
        article.set("article_updatetime", D.t(content.get("updatedAt")));
        // The same fixed channel_level query string is appended to every article URL.
        url = url + "?channel_level=示例云平台|示例云平台|集成服务云|集成管理|社区帖子|社区帖子列表";
        article.set("url", url);
        article.set("group", getGroupId(content));
        article.set("enable",  1);
        article.set("status", "C");
        article.set("sync_time", D.t(System.currentTimeMillis()));
        articles.add(article);
    }

    /**
     * 获取分组id
     * @param content 类目数据
     * @return 分组id
     */
    private long getGroupId(Map<String, Object> content) {
        // Ids are gathered in walk order, each classify followed by its child chain, with
        // duplicates skipped, and the last one wins. For example, [{1, child 2}, {3}] gives [1, 2,
        // 3] and returns 3. Posts without classifies fall back to 8018, the classifyId used in the
        // query URL.
        List<Long> groupIds = new ArrayList<>();
        Object classifies = content.get("classifies");
        if (classifies instanceof List) {
            for (Map<String, Object> groupInfo : (List<Map<String, Object>>)classifies) {
                parseGroupId(groupInfo, groupIds);
            }
        }
        // 获取数组的最后一个元素（下标为数组长度-1）
        return groupIds.isEmpty() ? 8018 : groupIds.get(groupIds.size() - 1);
    }

    /**
     * Recursion stops at the first non-map value. A duplicate id is not added again, but its child
     * is still walked.
     */
    private void parseGroupId(Object groupInfo, List<Long> groupIds) {
        if (groupInfo instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)groupInfo;
            long id = D.l(map.get("id"));
            if (!groupIds.contains(id)) {
                groupIds.add(id);
            }
            parseGroupId(map.get("child"), groupIds);
        }
    }

    /**
     * 分页查询社区热门帖子
     */
    private Map<String, Object> queryArticlesFromCommunity(int page) {
        // The request uses a fixed page size of 50 and a classify filter of 8018. The body is
        // parsed into a map, and syncData reads its last, totalElements and content keys.
        String url = getCommunityUrl() + "knowledgeapi/knowledge/hot?page=" + page + "&pageSize=50&classifyId=8018&classifyType=domain";
        Reader reader = NetUtil.httpGet(url, "UTF-8");
        return JSON.parseObject(NetUtil.readText(reader), Map.class);
    }

    /** 社区站点地址（系统属性 isc_community_url，以 / 结尾） */
    private static String getCommunityUrl() {
        // Both getUrl and queryArticlesFromCommunity append paths directly onto this value.
        return System.getProperty("isc_community_url", "https://community.example/");
    }
}
