package kd.bos.fileservice;

import java.io.InputStream;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的文件服务接口 kd.bos.fileservice.FileService：按路径存、取、查、删文件。 */
public interface FileService {

    String upload(FileItem item);

    InputStream getInputStream(String path);

    boolean exists(String path);

    void delete(String path);
}
