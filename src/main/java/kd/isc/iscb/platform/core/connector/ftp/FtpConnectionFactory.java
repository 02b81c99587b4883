/*
 * Gives an FTP connector built on the JDK's sun.net.ftp client. Each file or directory operation
 * opens its own connection from the cfg record through createFtpClient, performs one action, and
 * closes the client when its try-with-resources block ends. No client is kept between calls, so
 * the only state an operation uses is the cfg passed in. Paths and names are checked for emptiness
 * before connecting, and any failure during the session is wrapped in IscFtpException. The
 * metadata operations of ConnectionFactory are refused with UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ftp.script.function.FtpToolKit;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpConfig;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.StringUtil;

import sun.net.ftp.FtpClient;
import sun.net.ftp.FtpProtocolException;

public class FtpConnectionFactory implements ConnectionFactory, FtpConnector {

    static {
        // Runs once when the class is loaded, so FtpToolKit is registered with Script before this
        // factory creates any connection.
        Script.register(new FtpToolKit());
    }

    @Override
    public FtpConnectionWrapper create(DynamicObject cfg) {
        // Passes this factory so the wrapper's FtpConnector check succeeds and the wrapper's calls
        // come back to the methods below.
        return new FtpConnectionWrapper(this, cfg);
    }

    /**
     * ftp连接测试，能获取工作目录即表示连接、登录成功
     */
    @Override
    public void test(ConnectionWrapper cn) {
        cn.ensureFluidControl();
        // 获取ftp的工作目录
        FtpConnectionWrapper ftpCn = (FtpConnectionWrapper) cn;
        // Reading the working directory forces a full connect and login, so a wrong host, port,
        // user or password surfaces here as an IscFtpException; the returned value is ignored.
        ftpCn.getWorkingDirectory();
    }

    @Override
    public String getWorkingDirectory(DynamicObject cfg) {
        // Catching Throwable turns every connect, login and protocol failure into IscFtpException,
        // including a failure raised by close.
        try (FtpClient client = createFtpClient(cfg)) {
            return client.getWorkingDirectory();
        } catch (Throwable ex) {
            throw new IscFtpException(ex);
        }
    }

    @Override
    public List<FtpFile> list(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            // The empty check runs before connecting, so bad input fails without opening a socket.
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空", "FtpConnectionFactory_0", "isc-iscb-platform-core"));
        }

        try (FtpClient client = createFtpClient(cfg)) {
            return FtpUtil.list(client, dirPath, FtpConfig.getCharset(cfg));
        } catch (Throwable ex) {
            throw new IscFtpException(ex);
        }
    }

    @Override
    public boolean delete(DynamicObject cfg, String path) {
        if (StringUtil.isEmpty(path)) {
            throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "FtpConnectionFactory_1", "isc-iscb-platform-core"));
        }

        try (FtpClient client = createFtpClient(cfg)) {
            FtpUtil.delete(client, path);
            // Success always returns true; a failure is reported by exception, never by false, and
            // the same holds for put, rmdir and mkdir.
            return true;
        } catch (Throwable ex) {
            throw new IscFtpException(ex);
        }
    }

    @Override
    public Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset) {
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "FtpConnectionFactory_2", "isc-iscb-platform-core"));
        }

        try (FtpClient client = createFtpClient(cfg)) {
            // 判断文件大小是否超过最大支持大小
            long size = client.getSize(pathInfo.getDirPath() + fileName);
            long maxFileSize = FtpUtil.getMaxFileSize(D.s(cfg.get("attr8")));
            // Example: with a limit of 1048576 bytes from the attr8 setting and a file of 2000000
            // bytes, the message reports both numbers and nothing is read; a file exactly at the
            // limit is allowed.
            if (size > maxFileSize) {
                throw new IscFtpException(String.format(
                        ResManager.loadKDString("最大支持获取文件大小为[%1$s 字节], 实际文件大小为[%2$s 字节]。",
                                "FtpConnectionFactory_8", "isc-iscb-platform-core"), maxFileSize, size));
            }
            // restartOffset is handed on unchanged so reading can resume partway through the file.
            return FtpUtil.readFileContent(client, pathInfo, fileName, restartOffset);
        } catch (Throwable ex) {
            throw new IscFtpException(ex);
        }
    }

    @Override
    public boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "FtpConnectionFactory_1", "isc-iscb-platform-core"));
        }
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "FtpConnectionFactory_2", "isc-iscb-platform-core"));
        }

        try (FtpClient client = createFtpClient(cfg)) {
            // Missing directories are created first so the upload has a target, using the
            // configured charset for the path names.
            FtpUtil.createNotExistDir(client, dirPath, FtpConfig.getCharset(cfg));
            // 非更新时以unique方式上传，避免覆盖已存在的文件
            client.putFile(PathInfo.getDirPath(dirPath) + fileName, fileStream, !isUpdate);
            return true;
        } catch (Throwable ex) {
            throw new IscFtpException(ex);
        }

    }

    @Override
    public boolean rmdir(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "FtpConnectionFactory_4", "isc-iscb-platform-core"));
        }
        try (FtpClient client = createFtpClient(cfg)) {
            FtpUtil.rmdir(client, dirPath, FtpConfig.getCharset(cfg));
            return true;
        } catch (Throwable ex) {
            throw new IscFtpException(ex);
        }
    }

    @Override
    public boolean mkdir(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "FtpConnectionFactory_4", "isc-iscb-platform-core"));
        }
        try (FtpClient client = createFtpClient(cfg)) {
            FtpUtil.mkdir(client, dirPath);
            return true;
        } catch (Throwable ex) {
            throw new IscFtpException(ex);
        }
    }

    @Override
    public boolean exists(DynamicObject cfg, String path) {
        if (StringUtil.isEmpty(path)) {
            throw new IscFtpException(ResManager.loadKDString("路径不能为空。", "FtpConnectionFactory_5", "isc-iscb-platform-core"));
        }
        try (FtpClient client = createFtpClient(cfg)) {
            return FtpUtil.exists(client, path);
        } catch (Throwable ex) {
            throw new IscFtpException(ex);
        }
    }

    /**
     * Builds a connected, logged-in client that the caller owns and must close, which each
     * caller's try-with-resources does. The timeout is set before connect so it bounds the connect
     * attempt, and the transfer type and passive mode are set after login so they apply to the
     * session's later transfers.
     */
    private FtpClient createFtpClient(DynamicObject cfg) {
        FtpConfig config = new FtpConfig(cfg);
        FtpClient client = null;
        try {
            client = FtpClient.create();
            client.setConnectTimeout(config.getConnectionTimeout());
            SocketAddress dest = new InetSocketAddress(config.getHost(), config.getPort());
            client.connect(dest);
            innerLogin(config, client);
            client.setType(config.getTransferType());
            client.enablePassiveMode(config.getMode() == FtpMode.Passive);
            return client;
        } catch (Throwable ex) {
            // Hands the partly set-up client to ConnectorUtil.close before rethrowing; client is
            // still null here if FtpClient.create itself failed.
            ConnectorUtil.close(client);
            throw new IscFtpException(ex);
        }
    }

    /**
     * Only FtpProtocolException is inspected; an IOException from login propagates as is and is
     * then wrapped by createFtpClient.
     */
    private void innerLogin(FtpConfig config, FtpClient client) throws IOException, FtpProtocolException {
        try {
            client.login(config.getUser(), config.getPassword().toCharArray());
        } catch (FtpProtocolException ex) {
            // 异常信息中含有密码时不再带上原异常，避免密码外泄
            if (ex.getMessage() != null && ex.getMessage().contains(config.getPassword())) {
                // The replacement exception carries neither the server's text nor the original
                // cause.
                throw new IscFtpException(ResManager.loadKDString("用户名或密码错误:", "FtpConnectionFactory_6", "isc-iscb-platform-core"));
            } else {
                throw ex;
            }
        }
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        // Metadata sync is not offered for FTP; this throws UnsupportedOperationException with a
        // localized message, while hasMetaData below throws it without one.
        throw new UnsupportedOperationException(ResManager.loadKDString("FTP连接器不支持“同步元数据列表”操作。", "FtpConnectionFactory_7", "isc-iscb-platform-core"));
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        throw new UnsupportedOperationException();
    }
}
