/*
 * Binds one FTP configuration record to the FtpConnector behind its factory and exposes the FTP
 * operations without a cfg parameter. Each method first calls ensureFluidControl, then delegates
 * to the connector with the stored cfg. Any IscFtpException is passed through rewriteAndReturn
 * before it is rethrown, while other exceptions are not caught here.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

public class FtpConnectionWrapper extends ConnectionWrapper {
    /**
     * Same object as the factory, kept under its FtpConnector type so calls need no cast.
     */
    private FtpConnector ftpConnector;
    /**
     * The configuration passed on every delegated call; it is set only when the factory check
     * succeeds.
     */
    private DynamicObject cfg;

    public FtpConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
        // The check can only run after super, so a factory that is not an FtpConnector fails
        // construction with an IscFtpException naming that factory.
        if (factory instanceof FtpConnector) {
            this.ftpConnector = (FtpConnector) factory;
            this.cfg = cfg;
        } else {
            throw rewriteAndReturn(new IscFtpException(String.format(
                    ResManager.loadKDString("%s没有实现FtpConnector接口类。", "FtpConnectionWrapper_1", "isc-iscb-platform-core"), factory)));
        }
    }

    /**
     * list ftp目录下的所有文件、目录信息
     */
    public List<FtpFile> list(String dirPath) {
        ensureFluidControl();
        try {
            return ftpConnector.list(cfg, dirPath);
        } catch (IscFtpException ex) {
            throw rewriteAndReturn(ex);
        }
    }

    /**
     * 删除ftp文件
     * 
     * @return boolean
     */
    public boolean delete(String path) {
        ensureFluidControl();
        try {
            return ftpConnector.delete(cfg, path);
        } catch (IscFtpException ex) {
            throw rewriteAndReturn(ex);
        }
    }

    /**
     * 获取ftp文件内容 块续传
     */
    public Object get(PathInfo pathInfo, String fileName, long restartOffset) {
        ensureFluidControl();
        try {
            // restartOffset goes through unchanged; the size limit and the reading are handled by
            // the connector.
            return ftpConnector.get(cfg, pathInfo, fileName, restartOffset);
        } catch (IscFtpException ex) {
            throw rewriteAndReturn(ex);
        }
    }

    /**
     * 上传文件至ftp
     */
    public boolean put(String dirPath, String fileName, InputStream fileStream, boolean isUpdate) {
        ensureFluidControl();
        try {
            // With isUpdate false the connector uploads under a unique name instead of the plain
            // store.
            return ftpConnector.put(cfg, dirPath, fileName, fileStream, isUpdate);
        } catch (IscFtpException ex) {
            throw rewriteAndReturn(ex);
        }
    }

    /**
     * 删除目录
     */
    public boolean rmdir(String dirPath) {
        ensureFluidControl();
        try {
            return ftpConnector.rmdir(cfg, dirPath);
        } catch (IscFtpException ex) {
            throw rewriteAndReturn(ex);
        }
    }

    /**
     * 创建目录
     */
    public boolean mkdir(String dirPath) {
        ensureFluidControl();
        try {
            return ftpConnector.mkdir(cfg, dirPath);
        } catch (IscFtpException ex) {
            throw rewriteAndReturn(ex);
        }
    }

    /**
     * 判断目录、文件是否存在
     */
    public boolean exists(String dirPath) {
        ensureFluidControl();
        try {
            // The parameter is named dirPath but is passed as the connector's general path, so it
            // may name a file or a directory.
            return ftpConnector.exists(cfg, dirPath);
        } catch (IscFtpException ex) {
            throw rewriteAndReturn(ex);
        }
    }

    /**
     * 获取ftp的工作目录
     */
    public String getWorkingDirectory() {
        ensureFluidControl();
        try {
            // FtpConnectionFactory.test also calls this, so a failure here is how a connection
            // test reports bad settings.
            return ftpConnector.getWorkingDirectory(cfg);
        } catch (IscFtpException ex) {
            throw rewriteAndReturn(ex);
        }
    }

}
