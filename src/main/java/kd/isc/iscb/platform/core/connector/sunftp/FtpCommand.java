/*
 * Static FTP operations over a FtpConnectionWrapper. Each public method first rejects a null
 * connection and, for file operations, an empty file name, both as IscFtpException. It then
 * delegates to the wrapper or to FtpUtil and returns that result.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.util.misc.StringUtil;

import sun.net.ftp.FtpDirEntry;

public class FtpCommand {

    /**
     * type is handed to FtpUtil.getFtpFileMap to select which directory entries to list, and
     * dirPath is not checked here.
     */
    public static List<Map<String, Object>> list(FtpConnectionWrapper cn, String dirPath, FtpDirEntry.Type type) {
        checkCn(cn);
        return FtpUtil.getFtpFileMap(cn, dirPath, type);
    }

    /**
     * pathInfo and restartOffset reach cn.get unchanged, and neither is checked here.
     */
    public static Object get(FtpConnectionWrapper cn, PathInfo pathInfo, String fileName, long restartOffset) {
        checkCn(cn);
        checkFileName(fileName);
        return cn.get(pathInfo, fileName, restartOffset);
    }

    public static boolean put(FtpConnectionWrapper cn, String dirPath, String fileName, Object fileContent, boolean isUpdate) {
        checkCn(cn);
        checkFileName(fileName);
        return putFile(cn, dirPath, fileName, fileContent, isUpdate);
    }

    public static boolean delete(FtpConnectionWrapper cn, String dirPath, String fileName) {
        checkCn(cn);
        checkFileName(fileName);
        // The full path is PathInfo.getDirPath(dirPath) joined directly to fileName, with no
        // separator added here.
        return cn.delete(PathInfo.getDirPath(dirPath) + fileName);
    }

    /**
     * Only the connection is checked, and dirPath goes to the wrapper as given; the same holds for
     * mkdir.
     */
    public static boolean rmdir(FtpConnectionWrapper cn, String dirPath) {
        checkCn(cn);
        return cn.rmdir(dirPath);
    }

    public static boolean mkdir(FtpConnectionWrapper cn, String dirPath) {
        checkCn(cn);
        return cn.mkdir(dirPath);
    }

    private static boolean putFile(FtpConnectionWrapper cn, String dirPath, String fileName, Object fileContent, boolean isUpdate) {
        // An InputStream from the caller is not closed here, and errors from this branch are not
        // wrapped.
        if (fileContent instanceof InputStream) {
            return cn.put(dirPath, fileName, (InputStream) fileContent, isUpdate);
        }
        // Any other content is turned into a stream by FtpUtil.getFileStream and closed by
        // try-with-resources. Every Throwable, including failures of put itself, becomes
        // IscFtpException.
        try (InputStream in = FtpUtil.getFileStream(fileContent)) {
            return cn.put(dirPath, fileName, in, isUpdate);
        } catch (Throwable e) {
            throw new IscFtpException(e);
        }
    }

    private static void checkCn(FtpConnectionWrapper cn) {
        if (cn == null) {
            throw new IscFtpException(ResManager.loadKDString("FTP连接不能为空。", "FtpCommand_0", "isc-iscb-platform-core", new Object[0]));
        }
    }

    private static void checkFileName(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "FtpCommand_1", "isc-iscb-platform-core", new Object[0]));
        }
    }
}
