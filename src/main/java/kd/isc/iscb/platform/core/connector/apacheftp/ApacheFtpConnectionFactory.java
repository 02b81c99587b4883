/*
 * Gives the connector framework FTP access through the Apache Commons Net client: listing,
 * reading, writing, deleting and creating paths, and reporting the working directory. Every public
 * operation opens its own FTPClient through createFtpClient, does one piece of work (mostly
 * through ApacheFtpUtil), and closes the client in a finally block with closeConnect, so no
 * connection state is kept between calls. I/O failures come back as IscFtpException, while
 * connection and logout failures come back as IscBizException. The metadata operations of
 * ConnectionFactory are rejected outright.
 */
package kd.isc.iscb.platform.core.connector.apacheftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnector;
import kd.isc.iscb.platform.core.connector.ftp.script.function.FtpToolKit;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpConfig;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.StringUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ApacheFtpConnectionFactory implements ConnectionFactory, FtpConnector {
	private static final Log logger = LogFactory.getLog(ApacheFtpConnectionFactory.class);

	static {
		// Runs once when the class is loaded, so FtpToolKit is registered with the script engine
		// before any FTP connection is made.
		Script.register(new FtpToolKit());
	}

	/**
	 * The wrapper keeps this factory and the configuration, so later calls on the wrapper can pass
	 * the same cfg back into the methods below.
	 */
	public FtpConnectionWrapper create(DynamicObject cfg) {
		return new FtpConnectionWrapper(this, cfg);
	}
	/**
	 * A connection passes the test when flow control allows the call and the working directory can
	 * be fetched; any failure along the way is thrown.
	 */
	public void test(ConnectionWrapper cn) {
		cn.ensureFluidControl();
		FtpConnectionWrapper ftpCn = (FtpConnectionWrapper) cn;
		ftpCn.getWorkingDirectory();
	}
	public String getWorkingDirectory(DynamicObject cfg) {
		FTPClient client = createFtpClient(cfg);
		try{
			return client.printWorkingDirectory();
		}catch(IOException e){
			throw new IscFtpException(e);
		}finally{
			closeConnect(client);
		}
	}
	/**
	 * Rejects an empty path before connecting, so a blank directory never costs a connection.
	 */
	public List<FtpFile> list(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("目录路径不能为空", "ApacheFtpConnectionFactory_0", "isc-iscb-platform-core"));
		}
		FTPClient client =createFtpClient(cfg);
		try{
			return ApacheFtpUtil.list(client, dirPath);
		}catch(IOException e){
			throw new IscFtpException(e);
		}finally{
			closeConnect(client);
		}
	}
	/**
	 * Returns true whenever no exception is thrown. This method catches any Exception from the
	 * delete, not just IOException, and wraps it in IscFtpException.
	 */
	public boolean delete(DynamicObject cfg, String path) {
		if (StringUtil.isEmpty(path)) {
			throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "ApacheFtpConnectionFactory_1", "isc-iscb-platform-core"));
		}
		FTPClient client = createFtpClient(cfg);
		try{
			ApacheFtpUtil.deleteFile(client, path);
		}catch(Exception e){
			throw new IscFtpException(e);
		}finally{
			closeConnect(client);
		}
		return true;
	}
	public Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset) {
		if (StringUtil.isEmpty(fileName)) {
			throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "ApacheFtpConnectionFactory_2", "isc-iscb-platform-core"));
		}
		FTPClient client = createFtpClient(cfg);
		try {
			// The lookup path is the directory from pathInfo joined directly with the file name.
			// The size comes from the first listed entry.
			final FTPFile[] ftpFiles = client.listFiles(pathInfo.getDirPath() + fileName);
			// When nothing matches, the method returns null instead of throwing, so callers must
			// handle a null result.
			if (ftpFiles.length == 0) {
				return null;
			}
			final long size = ftpFiles[0].getSize();
			// The size limit comes from the configuration's attr8 value. For example, with a limit
			// of 1048576 and a file of 2000000 bytes, the read is refused and the message reports
			// both numbers.
			final long maxFileSize = FtpUtil.getMaxFileSize(D.s(cfg.get("attr8")));
			if (size > maxFileSize) {
				throw new IscFtpException(String.format(ResManager.loadKDString("最大支持获取文件大小为[%1$s 字节], 实际文件大小为[%2$s 字节]。", "ApacheFtpConnectionFactory_7", "isc-iscb-platform-core"),
						maxFileSize, size));
			}
			// Only reached once the size check passes. restartOffset is handed on to the reader
			// unchanged.
			return ApacheFtpUtil.readFileContent(client, pathInfo, fileName,restartOffset);
		} catch (IOException e) {
			throw new IscFtpException(e);
		} finally {
			closeConnect(client);
		}
	}
	public boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream,
			boolean isUpdate) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "ApacheFtpConnectionFactory_1", "isc-iscb-platform-core"));
		}
		if (StringUtil.isEmpty(fileName)) {
			throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "ApacheFtpConnectionFactory_2", "isc-iscb-platform-core"));
		}
		FTPClient client = createFtpClient(cfg);
		try{
			// Creates the target directory first, so the store does not fail just because the
			// directory is missing.
			ApacheFtpUtil.mkdir(client, dirPath);
			// storeFile reports a failed transfer by returning false rather than throwing, so the
			// server's reply text becomes the exception message.
			if (!client.storeFile(PathInfo.getDirPath(dirPath)+fileName, fileStream)) {
				throw new IscFtpException(client.getReplyString());
			}
		}catch(IOException e){
			throw new IscFtpException(e);
		}finally {
			closeConnect(client);
		}
		return true;
	}
	public boolean rmdir(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "ApacheFtpConnectionFactory_4", "isc-iscb-platform-core"));
		}
		FTPClient client = createFtpClient(cfg);
		try {
			ApacheFtpUtil.rmdir(client, dirPath);
		} catch (IOException e) {
			throw new IscFtpException(e);
		}finally {
			closeConnect(client);
		}
		return true;
	}
	public boolean mkdir(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "ApacheFtpConnectionFactory_4", "isc-iscb-platform-core"));
		}
		FTPClient client = createFtpClient(cfg);
		try {
			ApacheFtpUtil.mkdir(client, dirPath);
		} catch (IOException e) {
			throw new IscFtpException(e);
		}finally {
			closeConnect(client);
		}
		return true;
	}
	public  boolean exists(DynamicObject cfg, String path) {
		if (StringUtil.isEmpty(path)) {
			throw new IscFtpException(ResManager.loadKDString("路径不能为空。", "ApacheFtpConnectionFactory_5", "isc-iscb-platform-core"));
		}
		FTPClient client = createFtpClient(cfg);
		try{
			return ApacheFtpUtil.exists(client, path);
		} catch (IOException e) {
			throw new IscFtpException(e);
		} finally {
			closeConnect(client);
		}
		
	}
	
	
	/**
	 * Any failure during setup closes the half-open client before rethrowing, so the caller either
	 * gets a logged-in client or an exception. The same timeout value is used for both connecting
	 * and data transfer.
	 */
	private FTPClient createFtpClient(DynamicObject dynamicObject) {
		FtpConfig config = new FtpConfig(dynamicObject);
		FTPClient client = new FTPClient();
		try {
			client.setCharset(config.getCharset());
			client.setControlEncoding(D.s(config.getCharset()));
			client.setConnectTimeout(config.getConnectionTimeout());
			client.setDataTimeout(config.getConnectionTimeout());
			client.connect(config.getHost(), config.getPort());
			client.login(config.getUser(), config.getPassword());
			// Binary transfer stops the server from converting line endings, so file bytes arrive
			// unchanged.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			if (config.getMode() == FtpMode.Passive) {
				client.enterLocalPassiveMode();
			}else{
				client.enterLocalActiveMode();
			}
			// Switching between passive and active mode only changes the client side and sends
			// nothing, so the reply code checked here belongs to the last command sent (the TYPE
			// command from setFileType). Any reply other than 2xx aborts the setup.
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				throw new IscBizException(client.getReplyString());
			}
		} catch (Exception e) {
			closeConnect(client);
			throw new IscBizException(e);
		}
		return client;
	}
	
	 /**
	  * Accepts null. A failed logout is rethrown as IscBizException, but the finally block still
	  * disconnects a connected client. A failed disconnect is only logged, so it never hides the
	  * outcome of the operation.
	  */
	 private void closeConnect(FTPClient ftpClient){
		 try {
			 if(ftpClient!=null){
				 ftpClient.logout();
			 }
		 } catch (IOException e) {
			 throw new IscBizException(e);
		 } finally {
			 if(ftpClient!=null && ftpClient.isConnected()){
				 try {
					 ftpClient.disconnect();
				 } catch (IOException e) {
					logger.info("ftp disconnect fail :" + e);
				 }
			 }
		 }
	 }
	
	/**
	 * This connector has no metadata, so both metadata operations throw
	 * UnsupportedOperationException instead of returning empty results.
	 */
	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		throw new UnsupportedOperationException(ResManager.loadKDString("FTP(apache)连接器不支持“同步元数据列表”操作。", "ApacheFtpConnectionFactory_6", "isc-iscb-platform-core"));
	}
	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		throw new UnsupportedOperationException();
	}
}
