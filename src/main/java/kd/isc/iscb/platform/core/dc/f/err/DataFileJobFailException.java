package kd.isc.iscb.platform.core.dc.f.err;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据导入导出任务因文件内容或配置错误而失败
 */
public class DataFileJobFailException extends IscBizException {

	private static final long serialVersionUID = 1L;

	public DataFileJobFailException(String message) {
		super(message);
	}

	public DataFileJobFailException(String message, Throwable cause) {
		super(message, cause);
	}
}
