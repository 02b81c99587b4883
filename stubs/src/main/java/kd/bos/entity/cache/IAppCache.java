package kd.bos.entity.cache;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.cache.IAppCache，一个应用的共享缓存，值按 JSON 存取。 */
public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
