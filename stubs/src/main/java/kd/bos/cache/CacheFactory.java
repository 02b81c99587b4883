package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的缓存工厂 kd.bos.cache.CacheFactory，按区域名交出同一份进程内缓存。 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<String, LocalMemoryCache>();
    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<String, DistributeSessionlessCache>();
    private final LocalTempFileCache tempFileCache = new LocalTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, final CacheConfigInfo info) {
        String key = region + "/" + type;
        LocalMemoryCache cache = localCaches.get(key);
        if (cache == null) {
            synchronized (localCaches) {
                cache = localCaches.get(key);
                if (cache == null) {
                    cache = new LocalMemoryCache(info);
                    localCaches.put(key, cache);
                }
            }
        }
        return cache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        DistributeSessionlessCache cache = distributeCaches.get(region);
        if (cache == null) {
            synchronized (distributeCaches) {
                cache = distributeCaches.get(region);
                if (cache == null) {
                    cache = new DistributeSessionlessCache();
                    distributeCaches.put(region, cache);
                }
            }
        }
        return cache;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
