package kd.bos.fileservice;

import java.io.InputStream;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的上传文件描述 kd.bos.fileservice.FileItem：文件名、存放路径和内容流。 */
public class FileItem {

    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
