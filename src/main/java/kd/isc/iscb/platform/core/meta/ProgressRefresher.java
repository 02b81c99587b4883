package kd.isc.iscb.platform.core.meta;

/**
 * 同步进度刷新
 */
public interface ProgressRefresher {

	/**
	 * 第i项（从0开始）处理完成时刷新进度
	 *
	 * @return 下一项的序号；被用户中止时返回-1
	 */
	int refresh(int i, int total);

	/**
	 * 清空进度提示
	 */
	void reset();

	/**
	 * 提示同步出现异常并结束进度
	 */
	void notifyError();
}
