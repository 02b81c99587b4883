package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.url.UrlService;

/**
 * 替身内部用：临时文件缓存的本机实现，文件放在 java.io.tmpdir/isc-tempfile 下，过期后取不到并删除。
 * 地址形如 {域名}/tempfile/download.do?configKey=redis.serversConfig&id=tempfile-xxx&name=文件名。
 */
class LocalTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    static final String CONFIG_KEY = "redis.serversConfig";

    private static final class Item {
        final File file;
        final String name;
        final long expireAt;

        Item(File file, String name, long expireAt) {
            this.file = file;
            this.name = name;
            this.expireAt = expireAt;
        }
    }

    private final File dir = new File(System.getProperty("java.io.tmpdir"), "isc-tempfile");
    private final Map<String, Item> items = new ConcurrentHashMap<String, Item>();

    @Override
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        purge();
        String id = "tempfile-" + UUID.randomUUID().toString();
        dir.mkdirs();
        File file = new File(dir, id);
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        items.put(id, new Item(file, name, expireAt));
        try {
            return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id
                    + "&name=" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Content get(String configKey, String id) {
        final Item item = items.get(id);
        if (item == null || !CONFIG_KEY.equals(configKey)) {
            return null;
        }
        if (item.expireAt <= System.currentTimeMillis()) {
            remove(id);
            return null;
        }
        return new Content() {
            @Override
            public String getFilename() {
                return item.name;
            }

            @Override
            public InputStream getInputStream() {
                try {
                    return new FileInputStream(item.file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private void purge() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Item> e : items.entrySet()) {
            if (e.getValue().expireAt <= now) {
                remove(e.getKey());
            }
        }
    }

    private void remove(String id) {
        Item item = items.remove(id);
        if (item != null) {
            item.file.delete();
        }
    }
}
