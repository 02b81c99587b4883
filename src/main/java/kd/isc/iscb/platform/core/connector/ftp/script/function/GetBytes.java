/*
 * Reads a whole FTP file as a byte array. The script entry call and the static get that resolves a
 * connection number both funnel into the private get. That method describes the directory with a
 * PathInfo tagged FileType.BIN and casts the wrapper's result to byte[].
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 获取二进制数组文件内容
 *
 */
public class GetBytes implements NativeFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#call(javax.script.ScriptContext,
	 * java.lang.Object[])
	 */
	@Override
	public byte[] call(ScriptContext ctx, Object[] args) {
		// Exactly three arguments: connection wrapper, directory, file name.
		if (args == null || args.length != 3) {
			throw new IscFtpException(
					ResManager.loadKDString("参数个数不匹配。", "GetBytes_0", "isc-iscb-platform-core", new Object[0]));
		}
		FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
		String dirPath = D.s(args[1]);
		String fileName = D.s(args[2]);
		return get(cn, dirPath, fileName);
	}

	private static byte[] get(FtpConnectionWrapper cn, String dirPath, String fileName) {
		// The BIN name fills PathInfo's type slot, where GetString puts a charset name; the
		// unchecked cast below throws ClassCastException if the wrapper returns anything but a
		// byte array.
		String fileType = FileType.BIN.name();
		long restartOffset = 0;
		return (byte[])cn.get(new PathInfo(fileType, dirPath), fileName, restartOffset);
	}

	public static byte[] get(String cnNumber, String dirPath, String fileName) {
		FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
		return get(cn, dirPath, fileName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#name()
	 */
	@Override
	public String name() {
		return "getBytes";
	}
}
