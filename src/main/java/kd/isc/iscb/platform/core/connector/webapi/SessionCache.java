/*
 * Caches the result of a connection's login script per account and per connection id, and keeps it
 * fresh with a scheduled refresher. On a miss, getLoginInfo runs the login script, with tracing
 * muted if a trace is active, stores an Item and schedules a SessionRefresher. The refresher's
 * delay comes from "$refreshTime" in the login result. Each refresh runs the factory's refresh
 * script with the current login info as $session and then schedules itself again; a failed
 * refresh, or an entry that has been removed or replaced, ends the cycle. createContext builds the
 * variable map that login, refresh and webhook scripts are evaluated against.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.wechat.CallWechatByCloudPlatform;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskWorker;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;

public class SessionCache {

    public static void clearCache() {
        getCache().clear();
    }

    public static void removeLoginInfo(DynamicObject cfg) {
        Map<Long, Item> cache = getCache();
        long id = D.l(cfg.get("id"));
        cache.remove(id);
    }

    public static Object getLoginInfo(DynamicObject cfg, Script loginScript, Map<String, Object> extensions) {
        Map<Long, Item> cache = getCache();
        long id = D.l(cfg.get("id"));
        // A cached login is returned as it is; it is not checked for expiry, because expiry is
        // handled by the refresher.
        Item item = cache.get(id);
        if (item != null)
            return item.loginInfo;

        TraceItem current = TraceManager.current();
        // While a trace is active, the login script runs with tracing switched off, and tracing is
        // switched back on afterwards.
        if (current != null && !current.isDisableTrace()) {
            item = createSessionWithoutTrace(cfg, loginScript, extensions, cache, id, current);
        } else {
            item = createSession(cache, id, cfg, loginScript, extensions);
        }
        return item.loginInfo;
    }

    private static Item createSessionWithoutTrace(DynamicObject cfg,
                                                 Script loginScript,
                                                 Map<String, Object> extensions,
                                                 Map<Long, Item> cache,
                                                 long id,
                                                 TraceItem current) {
        current.disableTrace();
        try {
            return createSession(cache, id, cfg, loginScript, extensions);
        } finally {
            // The finally block switches tracing back on even when the login script throws.
            current.enableTrace();
        }
    }

    private static Item createSession(Map<Long, Item> cache,
                                      long id,
                                      DynamicObject cfg,
                                      Script loginScript,
                                      Map<String, Object> extensions) {
        Item item = new Item();
        item.connectionId = id;
        try {
            item.loginInfo = eval(cfg, loginScript, extensions);
        } catch (Exception e) {
            String linkName = D.s(cfg.get("name"));
            String linkNumber = D.s(cfg.get("number"));
            // If the script fails, nothing is cached and no refresh task is scheduled, so the next
            // call tries to log in again.
            throw new IscBizException(String.format(
                    ResManager.loadKDString("连接配置【%1$s（%2$s）】的连接类型登录脚本执行异常。", "SessionCache_2", "isc-iscb-platform-core"),
                    linkName, linkNumber), e);
        }
        item.extensions = extensions;
        // The entry is cached before the refresher is scheduled, because the refresher checks that
        // this exact Item is still the cached one.
        cache.put(id, item);
        createRefreshTask(item);
        return item;
    }

    private static void createRefreshTask(Item item) {
        LightTask task = new SessionRefresher(item);
        int delay = getDelayTime(item);
        ScheduleManager.submit(task, delay);
    }

    private static int getDelayTime(Item item) {
        // Without a usable "$refreshTime", the default delay of 900 is used.
        int delay = 900;
        if (item.loginInfo instanceof Map) {
            long refreshTime = D.l(((Map) item.loginInfo).get("$refreshTime"));
            if (refreshTime > 0) {
                // The value is in epoch milliseconds and is turned into whole seconds from now.
                // Example: 60000 ms ahead gives a delay of 60, 3000 ms ahead is raised to the
                // floor of 5, and a time in the past keeps 900.
                long diff = (refreshTime - System.currentTimeMillis()) / 1000;
                if (diff > 0)
                    delay = Math.max(5, (int) diff);
            }
        }
        return delay;
    }

    public static Object eval(DynamicObject cfg, Script script, Map<String, Object> extensions) {
        Map<String, Object> ctx = createContext(cfg, null, extensions);
        return script.eval(ctx);
    }

    static Map<String, Object> createContext(DynamicObject cfg,
                                             Object session,
                                             Map<String, Object> extensions) {
        // Custom-page configs get a reduced context with no extensions, credentials or tenant
        // values.
        if ("@#is_custom_page".equals(D.s(cfg.get("attr5"))))
            return getCustomContext(cfg, session);

        return getContext(cfg, session, extensions);
    }

    private static Map<String, Object> getContext(DynamicObject cfg, Object session, Map<String, Object> extensions) {
        // Extensions are copied first, so any extension key that matches one of the names below is
        // overwritten. The extensions map must not be null.
        Map<String, Object> ctx = new HashMap<String, Object>(extensions);
        ctx.put("$website", getWebsite(cfg));
        ctx.put("$protocal", cfg.get("http_protocal"));
        ctx.put("$ip", cfg.get("server_ip"));
        ctx.put("$port", cfg.get("server_port"));
        ctx.put("$user", cfg.get("user"));
        ctx.put("$password", cfg.get("password"));
        ctx.put("$lang", cfg.get("icid"));
        ctx.put("$data_center", cfg.get("data_center"));
        ctx.put("$session", session);
        ctx.put("$web_app", cfg.get("web_app"));
        ctx.put("$tenant_id", cfg.get("tenant"));
        ctx.put("$account_id", cfg.get("account"));
        ctx.put("$app_id", cfg.get("appid"));
        ctx.put("$app_securet", cfg.get("appsecret"));
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        ctx.put("callWechatByCloudPlatform", new CallWechatByCloudPlatform());
        // The script's "this" wraps the whole config object.
        ctx.put("this", new DynamicObjectContext(cfg));
        return ctx;
    }

    static String getWebsite(DynamicObject cfg) {
        String protocal = D.s(cfg.get("http_protocal"));
        int port = D.i(cfg.get("server_port"));
        if (port <= 0) {
            if ("https".equals(protocal))
                port = 443;
            else
                port = 80;
        }
        return protocal + "://" + cfg.get("server_ip") + ":" + port;
    }

    private static Map<String, Object> getCustomContext(DynamicObject cfg, Object session) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("$website", getWebsite(cfg));
        ctx.put("$protocal", cfg.get("http_protocal"));
        ctx.put("$ip", cfg.get("server_ip"));
        ctx.put("$port", cfg.get("server_port"));
        ctx.put("$session", session);

        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        ctx.put("callWechatByCloudPlatform", new CallWechatByCloudPlatform());

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("http_protocal", cfg.get("http_protocal"));
        map.put("server_ip", cfg.get("server_ip"));
        map.put("server_port", cfg.get("server_port"));
        String json = D.s(cfg.get("attr_e1"));
        // Entries parsed from attr_e1 are merged last, so they override the three connection
        // fields if the keys are the same.
        if (json != null) {
            Map<String, Object> params = (Map<String, Object>) Json.toObject(json);
            map.putAll(params);
        }
        ctx.put("this", map);
        return ctx;
    }

    private static ReadLockFreeMap<Long, Item> getCache() {
        // Caches are kept separate by the account id of the current request context.
        String account = RequestContext.get().getAccountId();
        ReadLockFreeMap<Long, Item> cache = caches.get(account);
        if (cache == null) {
            caches.put(account, new ReadLockFreeMap<Long, Item>());
            cache = caches.get(account);
        }
        return cache;
    }

    private final static class SessionRefresher implements LightTask {
        private final Item item;
        private String id;

        private SessionRefresher(Item item) {
            this.id = UUID.randomUUID().toString();

            this.item = item;
        }

        @Override
        public void run() {
            // The task stops quietly if its Item was removed by relogin or clearCache, or replaced
            // by a newer login, so at most the current Item keeps refreshing.
            if (getCache().get(item.connectionId) != item)
                return;
            try {
                TraceManager.disableTrace();
                Object loginInfo = evalRefreshScript(item);
                // The Item is updated in place, so callers holding the cache entry see the new
                // value without a map write.
                refreshLoginInfo(item, loginInfo);
                int delay = getDelayTime(item);
                //重新创建定时器任务
                ScheduleManager.submit(this, delay);
            } catch (Throwable e) {
                Map<Long, Item> cache = getCache();
                // When a refresh fails, the entry is dropped, and the next getLoginInfo call logs
                // in from scratch.
                cache.remove(item.connectionId);
                log.warn("刷新会话(" + item.connectionId + ")失败！", e);
            }
        }

        private void refreshLoginInfo(Item item, Object loginInfo) {
            item.loginInfo = loginInfo;
        }

        private Object evalRefreshScript(Item item) {
            // A connection is opened by id to get the current config and factory, and
            // try-with-resources closes it when the script finishes.
            try (ConnectionWrapper cn = ConnectionManager.getConnection(item.connectionId)) {
                WebApiConnectionFactory factory = (WebApiConnectionFactory) cn.getFactory();
                Map<String, Object> ctx = createContext(cn.getConfig(), item.loginInfo, item.extensions);
                // Refresh scripts can call Relogin to replace the cached login when the old
                // session cannot be refreshed.
                ctx.put("Relogin", new ReloginFunction(cn));
                return factory.getRefreshScript().eval(ctx);
            }
        }

        @Override
        public String getId() {
            return id;
        }

    }

    /**
     * A one-off refresh with a given login info, run against a connection reopened from the
     * config's id; it does not touch the cache or the scheduler.
     */
    public static Object evalRefresh(DynamicObject cfg, Script script, Object loginInfo, Map<String, Object> extensions) {
        try (ConnectionWrapper cn = ConnectionManager.getConnection(cfg.getLong("id"))) {
            Map<String, Object> ctx = createContext(cn.getConfig(), loginInfo, extensions);
            ctx.put("Relogin", new ReloginFunction(cn));
            return script.eval(ctx);
        }
    }

    private static class Item {

        private long connectionId;
        /**
         * Volatile because the refresher writes this field on its own task while request threads
         * read it.
         */
        private volatile Object loginInfo;
        private Map<String, Object> extensions;

    }

    /**
     * Keyed first by account id and then by connection id.
     */
    private final static ReadLockFreeMap<String, ReadLockFreeMap<Long, Item>> caches = new ReadLockFreeMap<String, ReadLockFreeMap<Long, Item>>();
    private final static Log log = LogFactory.getLog(TaskWorker.class);

}
