/*
 * Business exception for conversion failures, with a message-only constructor and one that also
 * keeps the cause.
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 值转换规则执行失败
 */
public class ValueConversionException extends IscBizException {

	private static final long serialVersionUID = 1L;

	public ValueConversionException(String message) {
		super(message);
	}

	public ValueConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
