/*
 * Removes a directory on an FTP server, either from a script call with a connection wrapper or
 * from Java with a connection number that FtpUtil resolves; both return the wrapper's rmdir
 * result.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 删除目录
 *
 */
public class Rmdir implements NativeFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#call(javax.script.ScriptContext,
	 * java.lang.Object[])
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Exactly two arguments, connection wrapper then directory path; anything else raises
		// IscFtpException before the connection is used.
		if (args == null || args.length != 2) {
			throw new IscFtpException(
					ResManager.loadKDString("参数个数不匹配。", "Rmdir_0", "isc-iscb-platform-core", new Object[0]));
		}
		FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
		String dirPath = D.s(args[1]);
		// The path goes to the wrapper as given, with no PathInfo.getDirPath step.
		return cn.rmdir(dirPath);
	}

	public static boolean rmdir(String cnNumber, String dirPath) {
		FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
		return cn.rmdir(dirPath);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#name()
	 */
	@Override
	public String name() {
		return "rmdir";
	}
}
