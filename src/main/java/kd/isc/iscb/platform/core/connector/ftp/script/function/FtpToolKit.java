/*
 * Registers the FTP script functions and, through isFor, applies them only to objects that are FTP
 * connection wrappers.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.util.script.core.AbstractToolKit;

/**
 * FTP 连接的脚本函数：脚本中 cn.list(...)、cn.putBytes(...) 等，cn 为 FTP 连接
 */
public class FtpToolKit extends AbstractToolKit {

	public FtpToolKit() {
		register(new Delete());
		register(new Exists());
		register(new GetBytes());
		register(new GetString());
		// This List is the script function class from this package, not java.util.List.
		register(new List());
		register(new Mkdir());
		register(new PutBytes());
		register(new PutInputStream());
		register(new Rmdir());
	}

	public boolean isFor(Object object) {
		return object instanceof FtpConnectionWrapper;
	}
}
