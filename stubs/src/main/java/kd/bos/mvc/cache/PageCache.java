package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的页面缓存 kd.bos.mvc.cache.PageCache：同一 pageId 的各个实例共用一份进程内键值，后台线程写、页面读。 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<String, Map<String, String>>();

    private final Map<String, String> values;

    public PageCache(String pageId) {
        Map<String, String> m = PAGES.get(pageId);
        if (m == null) {
            synchronized (PAGES) {
                m = PAGES.get(pageId);
                if (m == null) {
                    m = new ConcurrentHashMap<String, String>();
                    PAGES.put(pageId, m);
                }
            }
        }
        this.values = m;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
