/*
 * Self-rescheduling daemon task that passes the current time to JobEngine.notify on each run.
 */
package kd.isc.iscb.platform.core.task;

import java.util.UUID;

import kd.isc.iscb.platform.core.job.JobEngine;

/**
 * <p>定时器任务：每分钟唤醒一次后台任务加载器，使已到期但未在内存中排队的任务（如其他节点创建、或重启前计划的任务）得以执行</p>
 */
public class TimerTask implements DaemonTask {
	private static final int INTERVAL = 60;
	private final String id = UUID.randomUUID().toString();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		try {
			JobEngine.notify(System.currentTimeMillis());
		} finally {
			// Rescheduling sits in finally, so the timer keeps running even when notify throws.
			ScheduleManager.submit(this, INTERVAL);
		}
	}
}
