/*
 * Deletes one file on an FTP server. Scripts reach it through call with an open connection
 * wrapper. Java code uses the static delete, which first resolves a connection number through
 * FtpUtil. Both routes join PathInfo.getDirPath of the directory with the file name and return the
 * wrapper's result.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 删除
 *
 */
public class Delete implements NativeFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#call(javax.script.ScriptContext,
	 * java.lang.Object[])
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Exactly three arguments, in order connection, directory, file name; a null array or any
		// other count raises IscFtpException with a localized message.
		if (args == null || args.length != 3) {
			throw new IscFtpException(
					ResManager.loadKDString("参数个数不匹配。", "Delete_0", "isc-iscb-platform-core", new Object[0]));
		}
		FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
		// 文件根目录
		String dirPath = D.s(args[1]);
		// 文件名称
		String fileName = D.s(args[2]);
		// Plain string concatenation: no separator is added here between the directory part and
		// the file name.
		return cn.delete(PathInfo.getDirPath(dirPath) + fileName);
	}

	public static boolean delete(String cnNumber, String dirPath, String fileName) {
		FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
		return cn.delete(PathInfo.getDirPath(dirPath) + fileName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#name()
	 */
	@Override
	public String name() {
		return "delete";
	}
}
