/*
 * Holds the total, completed count and error of a sync or match run in volatile fields, so a
 * worker thread can update them while other threads poll. err stays null until setErr is called.
 */
package kd.isc.iscb.platform.core.syndata;

/**
 * 同步、匹配任务的进度：总数、已完成数及执行出错时的异常
 */
public class ProgressCache {

	private volatile int total;
	private volatile int completed;
	private volatile Throwable err;

	public ProgressCache(int total, int completed) {
		this.total = total;
		this.completed = completed;
	}

	public void refresh(int total, int completed) {
		this.total = total;
		this.completed = completed;
	}

	public int getTotal() {
		return total;
	}

	public int getCompleted() {
		return completed;
	}

	public Throwable getErr() {
		return err;
	}

	public void setErr(Throwable err) {
		this.err = err;
	}
}
