package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** 替身内部用：带过期时间、可限条数（最久未用的先出）的线程安全键值表，供缓存替身使用。 */
class ExpiringMap {

    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final int maxSize;
    private final LinkedHashMap<String, Entry> map = new LinkedHashMap<String, Entry>(16, 0.75f, true);

    ExpiringMap(int maxSize) {
        this.maxSize = maxSize;
    }

    /** timeoutSeconds &lt;= 0 表示不过期。 */
    synchronized void put(String key, Object value, int timeoutSeconds) {
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        map.put(key, new Entry(value, expireAt));
        if (maxSize > 0 && map.size() > maxSize) {
            purge();
            Iterator<Map.Entry<String, Entry>> it = map.entrySet().iterator();
            while (map.size() > maxSize && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    synchronized Object get(String key) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expireAt <= System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return e.value;
    }

    synchronized boolean contains(String key) {
        return get(key) != null;
    }

    synchronized void remove(String key) {
        map.remove(key);
    }

    synchronized void clear() {
        map.clear();
    }

    private void purge() {
        long now = System.currentTimeMillis();
        Iterator<Entry> it = map.values().iterator();
        while (it.hasNext()) {
            if (it.next().expireAt <= now) {
                it.remove();
            }
        }
    }
}
