package kd.bos.cache;

import java.io.InputStream;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的临时文件缓存 kd.bos.cache.TempFileCache：存入一个文件，得到一个限时可下载的地址。 */
public interface TempFileCache {

    String saveAsUrl(String name, InputStream in, int timeoutSeconds);
}
