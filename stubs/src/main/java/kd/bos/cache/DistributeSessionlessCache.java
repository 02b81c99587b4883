package kd.bos.cache;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的分布式（Redis）缓存 kd.bos.cache.DistributeSessionlessCache，此处为进程内缓存，按调用方给的秒数过期。 */
public class DistributeSessionlessCache {

    private final ExpiringMap map = new ExpiringMap(0);

    DistributeSessionlessCache() {
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value, 0);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        map.put(key, value, timeoutSeconds);
    }

    public boolean contains(String key) {
        return map.contains(key);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
