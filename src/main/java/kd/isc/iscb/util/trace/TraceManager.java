/*
 * Keeps a current TraceItem per thread and runs a TraceTask with a given item installed. The
 * previous item is restored in finally, even if the task throws.
 */
package kd.isc.iscb.util.trace;

/**
 * 跟踪管理：每个线程有一个当前跟踪项，任务在指定的跟踪项下执行，结束后恢复原来的跟踪项。
 */
public final class TraceManager {

	private static final ThreadLocal<TraceItem> CURRENT = new ThreadLocal<TraceItem>();

	private TraceManager() {
	}

	/** 当前线程的跟踪项，没有时为 null */
	public static TraceItem current() {
		return CURRENT.get();
	}

	/** 关闭当前跟踪项的跟踪（当前任务结束时随跟踪项一起失效） */
	public static void disableTrace() {
		TraceItem item = CURRENT.get();
		if (item != null) {
			item.disableTrace();
		}
	}

	/** 以 item 为当前跟踪项执行任务，返回任务的结果 */
	public static Object trace(TraceItem item, TraceTask task) {
		TraceItem old = CURRENT.get();
		CURRENT.set(item);
		try {
			return task.invoke();
		} finally {
			// With no prior item, the entry is removed rather than set to null.
			if (old == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(old);
			}
		}
	}
}
