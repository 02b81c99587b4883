/*
 * Uploads a byte array as a file on an FTP server. Script calls and the static put that resolves a
 * connection number share the private put. That method wraps the bytes in a stream from
 * FtpUtil.getFileStream and passes it to the wrapper's put, together with PathInfo.getDirPath of
 * the directory, the file name and the update flag.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.io.InputStream;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 写入二进制数组
 *
 */
public class PutBytes implements NativeFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#call(javax.script.ScriptContext,
	 * java.lang.Object[])
	 */
	@Override
	public Boolean call(ScriptContext ctx, Object[] args) {
		// Exactly five arguments: connection wrapper, directory, file name, byte array, update
		// flag; args[3] must be a byte[] or the cast fails.
		if (args == null || args.length != 5) {
			throw new IscFtpException(
					ResManager.loadKDString("参数个数不匹配。", "PutBytes_0", "isc-iscb-platform-core", new Object[0]));
		}
		FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
		String dirPath = D.s(args[1]);
		String fileName = D.s(args[2]);
		byte[] fileContent = (byte[]) args[3];
		boolean isUpdate = D.x(args[4]);
		return put(cn, dirPath, fileName, fileContent, isUpdate);
	}

	private static boolean put(FtpConnectionWrapper cn, String dirPath, String fileName, byte[] fileContent,
			boolean isUpdate) {
		// Try-with-resources closes the stream after the upload, even when it throws. Any
		// Throwable, including an IscFtpException from put, is rewrapped in a new IscFtpException.
		try (InputStream in = FtpUtil.getFileStream(fileContent)) {
			return cn.put(PathInfo.getDirPath(dirPath), fileName, in, isUpdate);
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	public static boolean put(String cnNumber, String dirPath, String fileName, byte[] fileContent, boolean isUpdate) {
		FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
		return put(cn, dirPath, fileName, fileContent, isUpdate);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#name()
	 */
	@Override
	public String name() {
		return "putBytes";
	}
}
