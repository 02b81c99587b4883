package kd.isc.iscb.platform.core.datacomp.util;

/**
 * 数据对比、数据补偿的进度刷新器
 */
public interface IProgressRefresher {

	/**
	 * 刷新补偿进度
	 *
	 * @return 已完成数，返回-1表示已停止
	 */
	int refresh(int done, int total);

	/**
	 * 刷新对比进度
	 *
	 * @return 已完成数，返回-1表示已停止
	 */
	int refresh(int done, int total, int noExist, int noUpdate, int noSame);

	/** 累加补偿成功、失败数 */
	void setCount(int sucCount, int errCount);

	/** 已完成 */
	void reset();

	/** 已撤销 */
	void notifyCancel();

	/** 出现异常 */
	void notifyError();
}
