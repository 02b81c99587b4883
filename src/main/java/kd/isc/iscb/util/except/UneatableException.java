/*
 * A subtype of IscBizException that takes a message and a cause and passes both unchanged to the
 * parent.
 */
package kd.isc.iscb.util.except;

/**
 * 不可"吞掉"的异常：捕获后必须继续向上抛出，不能只记录日志了事。
 */
public class UneatableException extends IscBizException {

	private static final long serialVersionUID = -1834526602339570117L;

	public UneatableException(String message, Throwable cause) {
		super(message, cause);
	}
}
