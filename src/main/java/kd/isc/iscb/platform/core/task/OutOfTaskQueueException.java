/*
 * Business exception that carries only a reason string and adds no fields or behaviour to
 * IscBizException.
 */
package kd.isc.iscb.platform.core.task;

import kd.isc.iscb.util.except.IscBizException;

/**
 * <p>队列超出异常</p>
 */
public class OutOfTaskQueueException extends IscBizException {

	private static final long serialVersionUID = -2681741646296000963L;

	public OutOfTaskQueueException(String reason) {
		super(reason);
	}
}
