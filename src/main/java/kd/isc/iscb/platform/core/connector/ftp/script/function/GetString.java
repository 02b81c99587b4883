/*
 * Reads an FTP file as text in a caller-named charset. Script calls and the static get that
 * resolves a connection number both end in the private get. That method checks the charset name,
 * puts it into PathInfo's type slot where GetBytes puts FileType.BIN, and casts the wrapper's
 * result to String.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.nio.charset.Charset;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 获取字符串文件内容
 *
 */
public class GetString implements NativeFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#call(javax.script.ScriptContext,
	 * java.lang.Object[])
	 */
	@Override
	public String call(ScriptContext ctx, Object[] args) {
		// Exactly four arguments: connection wrapper, directory, file name, charset name.
		if (args == null || args.length != 4) {
			throw new IscFtpException(
					ResManager.loadKDString("参数个数不匹配。", "GetString_0", "isc-iscb-platform-core", new Object[0]));
		}
		FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
		String dirPath = D.s(args[1]);
		String fileName = D.s(args[2]);
		String charset = D.s(args[3]);
		return get(cn, dirPath, fileName, charset);
	}

	private static String get(FtpConnectionWrapper cn, String dirPath, String fileName, String charset) {
		// The result is discarded because the call only validates the name. It throws before any
		// transfer if the name is null (IllegalArgumentException), malformed or unsupported; for
		// example, "UTF-8" passes.
		Charset.forName(charset);
		String fileType = charset;
		long restartOffset = 0;
		return (String)cn.get(new PathInfo(fileType, dirPath), fileName, restartOffset);
	}

	public static String get(String cnNumber, String dirPath, String fileName, String charset) {
		FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
		return get(cn, dirPath, fileName, charset);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#name()
	 */
	@Override
	public String name() {
		return "getString";
	}
}
