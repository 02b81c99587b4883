package kd.bos.cache.tempfile;

import java.io.InputStream;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.cache.tempfile.TempFileCacheDownloadable：按下载地址里的 configKey 和 id 取回临时文件。 */
public interface TempFileCacheDownloadable {

    Content get(String configKey, String id);

    interface Content {
        String getFilename();

        InputStream getInputStream();
    }
}
