/*
 * On each round, writes the progress description of every job running on this server into its
 * row's remark, and saveRemark touches only RUNNING rows. It resubmits itself with delay INTERVAL
 * in finally, so a failing round is logged and the cycle continues.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.misc.Pair;

/**
 * 定期把本机执行中任务的实时进度写到任务实例的备注上，供其他节点和界面查看
 */
public class JobNotifier implements DaemonTask {
	private static final Log log = LogFactory.getLog(JobNotifier.class);
	private static final int INTERVAL = 10;
	private final String id = UUID.randomUUID().toString();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		try {
			for (Map.Entry<Long, Pair<Job, Thread>> e : JobProgress.running().entrySet()) {
				Job.Progress progress = JobProgress.getProgress(e.getKey());
				if (progress != null) {
					JobState.saveRemark(e.getKey(), progress.getDescription());
				}
			}
		} catch (Throwable e) {
			log.warn("isc_job_progress_notify_failed", e);
		} finally {
			ScheduleManager.submit(this, INTERVAL);
		}
	}
}
