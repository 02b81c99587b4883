/*
 * Wraps a job as a task for the local task queues. create picks the proxy kind, and JobRunner
 * routes each proxy by its marker interface. run takes a mutex slot and claims the job by moving
 * its row from READY to RUNNING. execute then records progress, registers the cancel signal, runs
 * the job inside a trace, and marks it terminated or failed when it throws.
 */
package kd.isc.iscb.platform.core.job;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.MutexTask;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 后台任务在任务队列中的代理：取得执行权（READY→RUNNING）后执行任务，并按返回值/异常迁移任务状态。
 * 按任务的性质分为大任务、短小任务和互斥任务三种代理，分别进入对应的任务队列。
 */
abstract class AbstractJobProxy implements Task {
	/**
	 * Delay in milliseconds before the loader is asked to rescan when no mutex slot is free.
	 */
	private static final long RETRY_DELAY = 5000;
	protected final long jobId;
	protected final Job job;

	protected AbstractJobProxy(long jobId, Job job) {
		this.jobId = jobId;
		this.job = job;
	}

	static String taskId(long jobId) {
		return "isc_job:" + jobId;
	}

	static AbstractJobProxy create(long jobId, Job job) {
		// Mutex is checked before light, so a light job with a mutex still gets a mutex proxy.
		if (job.getMutex() != 0) {
			return new MutexJobProxy(jobId, job);
		}
		if (job.isLightTask()) {
			return new LightJobProxy(jobId, job);
		}
		return new JobProxy(jobId, job);
	}

	@Override
	public String getId() {
		return taskId(jobId);
	}

	@Override
	public boolean isJob() {
		return true;
	}

	@Override
	public void run() {
		try {
			if (!JobMutex.tryAcquire(job)) {
				// The row stays READY in the table, so the rescan five seconds later can pick it
				// up again.
				JobLoader.notify(System.currentTimeMillis() + RETRY_DELAY); // 互斥锁名额已满，稍后重试
				return;
			}
			try {
				if (JobState.setRunning(jobId, NetUtil.getServerId())) { // 否则已撤销，或已被其他节点执行
					execute();
				}
			} finally {
				JobMutex.release(job);
			}
		} finally {
			// Runs in every case, including a full mutex or a lost claim, so the id leaves the
			// queued set and the loader can submit it again.
			JobRunner.done(jobId);
		}
	}

	private void execute() {
		String taskId = getId();
		JobProgress.begin(jobId, job);
		SignalManager.registerTask(taskId);
		try {
			TraceStack.run(TraceType.EXE_JOB, job.getTitle(), jobId, new TraceTask() {
				@Override
				public void run() {
					Job.Returns returns = job.runX();
					// Released before postHandle so that a resubmission of this same job id passes
					// JobRunner's duplicate check.
					JobRunner.done(jobId); // 后续处理可能立即重新提交本任务（如定时任务）
					returns.postHandle(jobId, job);
				}
			});
		} catch (TaskCancelException e) {
			JobState.setTerminated(jobId, ResManager.loadKDString("任务已撤销。", "AbstractJobProxy_0", "isc-iscb-platform-core"));
		} catch (Throwable e) {
			JobState.setFailed(jobId, e);
		} finally {
			// Runs in every outcome so neither the signal registration nor the progress entry
			// outlives the run.
			SignalManager.unregisterTask(taskId);
			JobProgress.end(jobId);
		}
	}

	@Override
	public String toString() {
		return job.getFactory().getType() + "#" + jobId;
	}

	private static final class JobProxy extends AbstractJobProxy {
		JobProxy(long jobId, Job job) {
			super(jobId, job);
		}
	}

	private static final class LightJobProxy extends AbstractJobProxy implements LightTask {
		LightJobProxy(long jobId, Job job) {
			super(jobId, job);
		}
	}

	private static final class MutexJobProxy extends AbstractJobProxy implements MutexTask {
		MutexJobProxy(long jobId, Job job) {
			super(jobId, job);
		}
	}
}
