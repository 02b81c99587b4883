package kd.bos.cache;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的节点内存缓存 kd.bos.cache.LocalMemoryCache，条目按创建时给的超时过期。 */
public class LocalMemoryCache {

    private final ExpiringMap map;
    private final int timeout;

    LocalMemoryCache(CacheConfigInfo info) {
        this.map = new ExpiringMap(info == null ? 0 : info.getMaxMemSize());
        this.timeout = info == null ? 0 : info.getTimeout();
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value, timeout);
    }

    public boolean contains(String key) {
        return map.contains(key);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            map.remove(key);
        }
    }

    public void clear() {
        map.clear();
    }
}
