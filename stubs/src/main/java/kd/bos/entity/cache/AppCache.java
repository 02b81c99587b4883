package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.cache.AppCache，按名称取应用共享缓存（本环境在进程内存中，值存为 JSON 文本）。 */
public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<String, AppCache>();

    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    public static IAppCache get(String name) {
        AppCache c = CACHES.get(name);
        if (c == null) {
            CACHES.putIfAbsent(name, new AppCache());
            c = CACHES.get(name);
        }
        return c;
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, JSON.toJSONString(value));
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        String json = values.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
