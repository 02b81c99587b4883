/*
 * Static facade over one shared TaskWorker named ISC_MUTEX_TASK that queues and runs MutexTask
 * instances. Every method delegates to that worker, whose thread count is fixed once when the
 * class loads.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceItem;

public class MutexTaskManager {
	private static final TaskWorker queue;
	static {
		int count;
		try {
			// A non-positive value, or one whose lookup or parsing throws, falls back to 10
			// threads. Math.max then enforces a floor of 3, so a setting of 2 gives 3 threads.
			count = D.i(SystemProperties.getWithEnv("ISC_MUTEX_TASK_THREADS"));
			if (count <= 0) {
				count = 10;
			}
		} catch (Exception e) {
			count = 10;
		}
		queue = new TaskWorker("ISC_MUTEX_TASK", Math.max(3, count));
	}

	public static int getQueueSize() {
		return queue.getQueueSize();
	}

	public static Set<String> getBusyAccounts() {
		return queue.getBusyAccounts();
	}

	public static void submit(MutexTask task) {
		queue.submit(task);
	}

	public static void submit(MutexTask task, RequestContext ctx) {
		queue.submit(task, ctx);
	}

	static void submit(MutexTask task, TraceItem current, RequestContext ctx) {
		queue.submit(task, current, ctx);
	}

	public static int tasksBefore(String taskId) {
		return queue.tasksBefore(taskId);
	}
}
