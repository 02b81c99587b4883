/*
 * Reads FTP connection settings from a configuration object once in the constructor and keeps them
 * as final fields with defaults filled in. The port is 21 when the configured one is zero or
 * negative, and the mode is passive unless attr2 says Active. Transfer is binary unless attr3 says
 * ASCII, and the timeout is 30 seconds unless attr4 is positive. Getters expose the resolved
 * values, with the timeout held in milliseconds.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.nio.charset.Charset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.util.dt.D;

import sun.net.ftp.FtpClient;

/**
 * FTP连接配置：服务器、端口、用户、密码，以及 attr1 文件名编码、attr2 连接模式（Active/Passive）、
 * attr3 传输类型（BINARY/ASCII）、attr4 连接超时（秒）
 */
public class FtpConfig {

	private static final int DEFAULT_PORT = 21;
	private static final int DEFAULT_TIMEOUT_SECONDS = 30;

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final Charset charset;
	private final FtpMode mode;
	private final FtpClient.TransferType transferType;
	private final int connectionTimeout;

	public FtpConfig(DynamicObject cfg) {
		this.host = D.s(cfg.get("server_ip"));
		int p = D.i(cfg.get("server_port"));
		this.port = p > 0 ? p : DEFAULT_PORT;
		this.user = D.s(cfg.get("user"));
		String pwd = D.s(cfg.get("newpwd"));
		// newpwd wins when it is present; password is read only when newpwd comes back null.
		this.password = pwd != null ? pwd : D.s(cfg.get("password"));
		this.charset = getCharset(cfg);
		// The match ignores case; any other value, including none, selects Passive.
		this.mode = "Active".equalsIgnoreCase(D.s(cfg.get("attr2"))) ? FtpMode.Active : FtpMode.Passive;
		this.transferType = "ASCII".equalsIgnoreCase(D.s(cfg.get("attr3"))) ? FtpClient.TransferType.ASCII
				: FtpClient.TransferType.BINARY;
		int seconds = D.i(cfg.get("attr4"));
		// Seconds become milliseconds here: an attr4 of 10 gives 10000, and 0 or a negative value
		// gives 30000.
		this.connectionTimeout = (seconds > 0 ? seconds : DEFAULT_TIMEOUT_SECONDS) * 1000;
	}

	/**
	 * 连接配置的文件名编码，未配置时为 UTF-8
	 */
	public static Charset getCharset(DynamicObject cfg) {
		String name = D.s(cfg.get("attr1"));
		// The configured name is trimmed first, so surrounding spaces do not matter; a name
		// Charset.forName does not recognise makes it throw.
		return name == null ? Charset.forName("UTF-8") : Charset.forName(name.trim());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		// A null password becomes an empty string, so this getter never returns null.
		return password == null ? "" : password;
	}

	public Charset getCharset() {
		return charset;
	}

	public FtpMode getMode() {
		return mode;
	}

	public FtpClient.TransferType getTransferType() {
		return transferType;
	}

	/** 连接超时（毫秒） */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
}
