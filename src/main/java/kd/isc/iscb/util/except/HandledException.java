/*
 * A subtype of IscBizException whose constructors take a message and cause, or only a cause, and
 * pass them unchanged to the parent.
 */
package kd.isc.iscb.util.except;

/**
 * 已处理（已记录日志）的异常：上层收到后不必再重复记录或重试。
 */
public class HandledException extends IscBizException {

	private static final long serialVersionUID = -5196271384018342301L;

	public HandledException(String message, Throwable cause) {
		super(message, cause);
	}

	public HandledException(Throwable cause) {
		super(cause);
	}
}
