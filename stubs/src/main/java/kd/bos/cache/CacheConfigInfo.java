package kd.bos.cache;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的本地缓存设置 kd.bos.cache.CacheConfigInfo：超时（秒）与最多条数。 */
public class CacheConfigInfo {

    private int timeout;
    private int maxMemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
