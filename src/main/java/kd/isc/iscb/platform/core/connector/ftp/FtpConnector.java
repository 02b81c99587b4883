/*
 * Declares the FTP file operations the connector offers. Each one takes the connection
 * configuration first, so implementations resolve the server and login from it on every call. Most
 * report success as a boolean, while get returns content and list returns file entries.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

/**
 * FTP连接器的文件操作，每个操作按连接配置登录FTP服务器后执行
 */
public interface FtpConnector {

	String getWorkingDirectory(DynamicObject cfg);

	List<FtpFile> list(DynamicObject cfg, String dirPath);

	boolean delete(DynamicObject cfg, String path);

	/**
	 * @return 文件内容，按 pathInfo 的文件类型为 byte[] 或 String
	 */
	Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset);

	boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate);

	boolean rmdir(DynamicObject cfg, String dirPath);

	boolean mkdir(DynamicObject cfg, String dirPath);

	boolean exists(DynamicObject cfg, String path);
}
