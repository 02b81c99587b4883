package kd.isc.iscb.util.trace;

/**
 * 在跟踪上下文中执行的任务。子类覆盖 run（无返回值）或 invoke（有返回值）之一。
 */
public abstract class TraceTask {

	/** 无返回值的任务覆盖本方法 */
	public void run() {
		// If a subclass overrides neither method, run and invoke recurse until StackOverflowError.
		invoke();
	}

	/** 有返回值的任务覆盖本方法；默认执行 run 并返回 null */
	public Object invoke() {
		run();
		return null;
	}
}
