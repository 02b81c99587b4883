/*
 * The immutable outcome of a network check. The elapsed time is fixed when the object is built, so
 * it should be built right after the check ends.
 */
package kd.isc.iscb.util.network;

/**
 * 网络检查的结果：是否成功、说明和耗时（从 startTime 到创建结果时的毫秒数）。
 */
public class CheckResult {

	private final boolean success;
	private final String msg;
	private final long timespan;

	public CheckResult(boolean success, String msg, long startTime) {
		this.success = success;
		this.msg = msg;
		// For example, a startTime of 1000 and creation at 1350 gives 350 ms.
		this.timespan = System.currentTimeMillis() - startTime;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public long getTimespan() {
		return timespan;
	}
}
