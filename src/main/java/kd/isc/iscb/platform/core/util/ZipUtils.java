/*
 * Builds zip archives from a list of files or from a whole directory tree. Both paths start with
 * createZipFile, which adds ".zip" when it is missing and refuses to reuse an existing file.
 * compressFile stores each file flat under its base name and deletes the partial archive on
 * IOException. compressFolder walks the tree through writeZip, then deletes the source directory
 * whether or not zipping succeeded.
 */
package kd.isc.iscb.platform.core.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ZipUtils {
    /**
     * 压缩文件
     *
     * @param filePaths 文件绝对路径,含文件名
     * @param zipPath   压缩文件路径,文件夹
     * @param zipName   压缩文件名称
     * @return 压缩文件路径, 含压缩文件名
     */
    public static String compressFile(List<String> filePaths, String zipPath, String zipName) throws IOException {
        File zipFile = createZipFile(zipPath,zipName);
        try(FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fos)) {
            for (String file : filePaths) {
                try(FileInputStream fileInputStream = new FileInputStream(file)){
                    // The entry name is the text after the last File.separator, so
                    // "/tmp/a/report.csv" becomes "report.csv"; two inputs with the same base name
                    // give a duplicate entry, which ZipOutputStream rejects with a ZipException.
                    ZipEntry zipEntry = new ZipEntry(file.substring(file.lastIndexOf(File.separator)+1));
                    zipOutputStream.putNextEntry(zipEntry);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fileInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                }
            }
        }catch (IOException e){
            FileUtil.delete(zipFile.getAbsolutePath());
            throw e;
        }
        return zipFile.getAbsolutePath();
    }

    public static File createZipFile(String path, String zipName) throws IOException {
        String name = zipName;
        // "backup" becomes "backup.zip", while "backup.zip" is kept as is.
        if(!zipName.endsWith(".zip")){
            name += ".zip";
        }
        File zipFile = new File(path+File.separator+name);
        // createNewFile creates the empty archive and returns false when the path already exists,
        // which is turned into an error naming the absolute path.
        boolean created = zipFile.createNewFile();
        if(!created){
            throw new IscBizException(String.format(ResManager.loadKDString("zip文件%s已存在!", "ZipUtils_2", "isc-iscb-platform-core"), zipFile.getAbsolutePath()));
        }
        return zipFile;
    }

    /**
     * 压缩文件夹
     */
    public static File compressFolder(File dir) throws Exception {
        String parent = dir.getParent();
        String name = dir.getName();
        // The archive is placed beside the directory and named after it, so /data/out gives
        // /data/out.zip.
        File zipFile = createZipFile(parent,name);
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))){
            writeZip(dir, name, zipOutputStream);
        }catch (Exception e) {
            throw D.e(e);
        } finally {
            // The source directory is deleted in every case, including when writing failed.
            FileUtil.deleteAll(dir);
        }
        return zipFile;
    }


    /**
     * name is the entry path that starts with the top directory's name, such as out/sub/x.txt. An
     * empty or unlistable directory gets a single entry ending in the separator so that it is kept
     * in the archive.
     */
    private static void writeZip(File file, String name, ZipOutputStream output) throws Exception {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                output.putNextEntry(new ZipEntry(name + File.separator));
            } else {
                for (File f : files) {
                    writeZip(f, name + File.separator + f.getName(), output);
                }
            }
        } else {
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                ZipEntry entry = new ZipEntry(name);
                output.putNextEntry(entry);
                int len;
                byte[] bytes = new byte[1024];
                while ((len = bis.read(bytes, 0, bytes.length)) != -1) {
                    output.write(bytes, 0, len);
                    output.flush();
                }
            }
        }
    }
}
