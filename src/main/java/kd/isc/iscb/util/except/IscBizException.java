/*
 * A KDException whose messages are built under one fixed error code, with an optional data string
 * that callers can attach after construction. Only the cause-only constructor derives its message
 * from the cause.
 */
package kd.isc.iscb.util.except;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 集成平台的业务异常：消息直接面向用户，可附带出错时的数据（如出错的单据 JSON），便于日志中排查。
 */
public class IscBizException extends KDException {

	/**
	 * Every instance shares this code; only the message in the ErrorCode differs.
	 */
	private static final String CODE = "isc.biz";

	private static final long serialVersionUID = 3017213450658390812L;

	private String data;

	public IscBizException(String message) {
		this(message, null);
	}

	public IscBizException(String message, Throwable cause) {
		super(cause, new ErrorCode(CODE, message));
	}

	public IscBizException(Throwable cause) {
		// A null cause gives a null message; otherwise getMessage() is used, with toString() as
		// the fallback when it is null.
		this(cause == null ? null : (cause.getMessage() == null ? cause.toString() : cause.getMessage()), cause);
	}

	/** 出错时相关的数据 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
