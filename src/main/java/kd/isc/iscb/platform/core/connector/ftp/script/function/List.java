/*
 * Lists the entries of an FTP directory as maps, optionally keeping one entry type. Script calls
 * and the static list that resolves a connection number share the private list. That method turns
 * the type text into an FtpDirEntry.Type, fetches the FtpFile list from the wrapper, and hands
 * both to FtpUtil.getFtpFileMap.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

import sun.net.ftp.FtpDirEntry;

/**
 * 列表
 *
 */
public class List implements NativeFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#call(javax.script.ScriptContext,
	 * java.lang.Object[])
	 */
	@Override
	public java.util.List<Map<String, Object>> call(ScriptContext ctx, Object[] args) {
		// Exactly three arguments: connection wrapper, directory, type text; anything else raises
		// IscFtpException.
		if (args == null || args.length != 3) {
			throw new IscFtpException(
					ResManager.loadKDString("参数个数不匹配。", "List_0", "isc-iscb-platform-core", new Object[0]));
		}
		FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
		// 文件根目录
		String dirPath = D.s(args[1]);
		// 条目类型（ALL 或空表示全部）
		String typeStr = D.s(args[2]);
		return list(cn, dirPath, typeStr);
	}

	private static java.util.List<Map<String, Object>> list(FtpConnectionWrapper cn, String dirPath, String typeStr) {
		// The type stays null for empty text or for ALL in any letter case.
		FtpDirEntry.Type type = null;
		if (!StringUtil.isEmpty(typeStr) && !"ALL".equalsIgnoreCase(typeStr)) {
			// Matching ignores case, so "dir" becomes DIR; a name that is no Type constant makes
			// valueOf throw IllegalArgumentException before the directory is read.
			type = FtpDirEntry.Type.valueOf(typeStr.toUpperCase());
		}
		java.util.List<FtpFile> list = cn.list(dirPath);
		return FtpUtil.getFtpFileMap(list, type);
	}

	public static java.util.List<Map<String, Object>> list(String cnNumber, String dirPath, String type) {
		FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
		return list(cn, dirPath, type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.isc.iscb.util.script.core.NativeFunction#name()
	 */
	@Override
	public String name() {
		return "list";
	}
}
