/*
 * Submits each job to the mutex, light or general task manager according to the proxy's marker
 * interface. QUEUED keeps a job id in the local queues at most once until done removes it. cancel
 * only sends a signal, and the job stops where it checks for it.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.MutexTask;
import kd.isc.iscb.platform.core.task.MutexTaskManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.TaskManager;

/**
 * 把就绪的后台任务提交到对应的任务队列执行；撤销执行中的任务
 */
class JobRunner {
	/** 已在本机任务队列中等待的任务：加载器不再重复恢复和提交 */
	private static final Set<Long> QUEUED = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

	static void submit(long jobId, Job job) {
		// add returns false for an id already queued, so a second scan that finds the same READY
		// row does not enqueue it twice.
		if (!QUEUED.add(jobId)) {
			return;
		}
		AbstractJobProxy proxy = AbstractJobProxy.create(jobId, job);
		// Mutex is tested before light, the same order as AbstractJobProxy.create.
		if (proxy instanceof MutexTask) {
			MutexTaskManager.submit((MutexTask) proxy);
		} else if (proxy instanceof LightTask) {
			LightTaskManager.submit((LightTask) proxy);
		} else {
			TaskManager.submit(proxy);
		}
	}

	/** 任务离开本机队列（执行结束，或未取得执行权） */
	static void done(long jobId) {
		QUEUED.remove(jobId);
	}

	/** 给执行中的任务发送撤销信号，任务在检查点（SignalManager.checkCancelSignal）处终止 */
	static void cancel(long jobId) {
		SignalManager.sendCancelSignal(AbstractJobProxy.taskId(jobId));
	}
}
