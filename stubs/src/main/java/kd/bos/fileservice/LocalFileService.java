package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** 替身内部用：把文件服务的路径映射到本地根目录下的文件（路径不得跳出根目录）。 */
class LocalFileService implements FileService {

    private final Path root;

    LocalFileService(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    @Override
    public synchronized String upload(FileItem item) {
        String path = item.getPath();
        File file = resolve(path);
        if (item.isCreateNewFileWhenExists() && file.exists()) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            String dir = path.substring(0, path.length() - name.length());
            for (int i = 1; file.exists(); i++) {
                path = dir + base + "(" + i + ")" + ext;
                file = resolve(path);
            }
        }
        file.getParentFile().mkdirs();
        try {
            Files.copy(item.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(resolve(path));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(String path) {
        return resolve(path).isFile();
    }

    @Override
    public void delete(String path) {
        resolve(path).delete();
    }

    private File resolve(String path) {
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        Path f = root.resolve(p).normalize();
        if (!f.startsWith(root)) {
            throw new IllegalArgumentException("file path outside the file service: " + path);
        }
        return f.toFile();
    }
}
