/*
 * Static front for a TaskWorker named ISC_LIGHT_TASK, whose thread count comes from
 * TaskManager.threads with ISC_LIGHT_TASK_THREADS. Every method only delegates to that worker.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.trace.TraceItem;

/**
 * <p>短小任务管理器（线程数由 ISC_LIGHT_TASK_THREADS 配置，默认10）</p>
 */
public class LightTaskManager {
	private static final TaskWorker queue = new TaskWorker("ISC_LIGHT_TASK", TaskManager.threads("ISC_LIGHT_TASK_THREADS", 10));

	public static int getQueueSize() {
		return queue.getQueueSize();
	}

	public static Set<String> getBusyAccounts() {
		return queue.getBusyAccounts();
	}

	public static void submit(LightTask task) {
		queue.submit(task);
	}

	public static void submit(LightTask task, RequestContext ctx) {
		queue.submit(task, ctx);
	}

	/**
	 * Package-private, so only task-package code can submit under an explicit trace item.
	 */
	static void submit(LightTask task, TraceItem current, RequestContext ctx) {
		queue.submit(task, current, ctx);
	}

	public static int tasksBefore(String taskId) {
		return queue.tasksBefore(taskId);
	}
}
