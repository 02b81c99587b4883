package kd.bos.fileservice;

import java.nio.file.Paths;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的文件服务工厂 kd.bos.fileservice.FileServiceFactory。
 * 文件放在设置 ISC_FILE_DIR（系统属性或环境变量，默认 /tmp/isc-files）下：附件在 attachment、图片在 image 子目录。
 */
public class FileServiceFactory {

    private static volatile FileService attachment;
    private static volatile FileService image;

    public static FileService getAttachmentFileService() {
        if (attachment == null) {
            attachment = new LocalFileService(Paths.get(root(), "attachment"));
        }
        return attachment;
    }

    public static FileService getImageFileService() {
        if (image == null) {
            image = new LocalFileService(Paths.get(root(), "image"));
        }
        return image;
    }

    /**
     * Unlike the Cosmic host, which uses its configured file server, this stub keeps files on
     * local disk.
     */
    private static String root() {
        String v = System.getProperty("ISC_FILE_DIR");
        if (v == null) {
            v = System.getenv("ISC_FILE_DIR");
        }
        return v == null || v.trim().isEmpty() ? "/tmp/isc-files" : v.trim();
    }
}
