/*
 * Business exception for FTP failures, built from a plain message, a formatted pattern, or a
 * wrapped cause.
 */
package kd.isc.iscb.platform.core.connector.ftp.util;

import kd.isc.iscb.util.except.IscBizException;

/**
 * FTP操作异常
 */
public class IscFtpException extends IscBizException {

	private static final long serialVersionUID = 1L;

	public IscFtpException(String message) {
		super(message);
	}

	/**
	 * @param pattern 消息格式（String.format 格式）
	 * @param args 格式参数
	 */
	public IscFtpException(String pattern, Object... args) {
		// Formatting runs eagerly, so a pattern whose specifiers do not match the arguments throws
		// before the exception exists.
		super(String.format(pattern, args));
	}

	public IscFtpException(Throwable cause) {
		super(cause);
	}
}
