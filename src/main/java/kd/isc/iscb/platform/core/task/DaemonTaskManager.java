/*
 * Runs each daemon task once on a shared pool after restoring the given request context.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ThreadLocals;

/**
 * <p>守护任务管理器：守护任务不排队，直接在守护线程池中以给定的请求上下文执行</p>
 */
public class DaemonTaskManager {
	private static final Log log = LogFactory.getLog(DaemonTaskManager.class);
	private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("ISC_DAEMON_TASK", 0, 16);

	public static void submit(final DaemonTask task, final RequestContext ctx) {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Restores the submitter's context on this pool thread so the task runs under
					// it.
					RequestContextCreator.restoreForMQ(ctx);
					task.run();
				} catch (Throwable e) {
					// Any failure, Error included, is only logged with the task ID and does not
					// reach the pool.
					log.warn("isc_daemon_task_failed. task=" + task.getId(), e);
				} finally {
					// Thread-local state is released after each task, so the next task on this
					// pooled thread starts clean.
					ThreadLocals.release();
				}
			}
		});
	}
}
