/*
 * Reports a failed connection to an external system, passing the message and cause unchanged to
 * IscBizException.
 */
package kd.isc.iscb.util.except;

/**
 * 与外部系统的连接失败（网络不通、认证失败等）。
 */
public class ConnectionException extends IscBizException {

	private static final long serialVersionUID = -3425880791231549606L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
