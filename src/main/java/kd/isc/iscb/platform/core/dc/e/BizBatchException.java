/*
 * A business exception for a batch operation in which only some rows failed. DataCopyRunner
 * catches it and completes those rows from their own $action and $error_message, with no separate
 * error.
 */
package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 批量业务操作中部分数据失败。各行的失败原因已记录在行数据的 $error_message 中，由逐行日志处理，不再另记执行错误。
 */
public class BizBatchException extends IscBizException {

	private static final long serialVersionUID = 7386424164907562187L;

	public BizBatchException(String message) {
		super(message);
	}
}
