/*
 * Keeps at most one pending scan per account. notify records the earliest requested scan time in
 * nextScans and submits a Scanner, which does anything only if its time is still the one recorded.
 * A scan moves due CREATED jobs to READY, restores each READY row through its type's factory, and
 * submits the jobs this server may run. It then requests a scan at the next scheduled time.
 * reschedule is a separate path that wakes a single job at a given time without scanning.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * 后台任务加载器：在约定的时间扫描任务实例表，把计划时间已到的任务置为就绪，
 * 并把就绪且可在本机执行的任务恢复后提交执行；每个账套最多只有一个待执行的扫描。
 */
class JobLoader {
	private static final Log log = LogFactory.getLog(JobLoader.class);

	/** 账套 -> 已计划的下次扫描时间 */
	private static final Map<String, Long> nextScans = new ConcurrentHashMap<String, Long>();

	/** 恢复任务实例，用于执行 */
	static Job restore(long jobId) {
		Map<String, Object> row = JobState.load(jobId);
		if (row == null) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("任务（%s）不存在。", "JobLoader_0", "isc-iscb-platform-core"), jobId));
		}
		return restore(row);
	}

	/**
	 * fparam_tag takes precedence over fparam, because JobState.resetReady stores long parameters
	 * whole in the tag and only a trimmed copy in fparam.
	 */
	private static Job restore(Map<String, Object> row) {
		String param = D.s(row.get("fparam_tag"));
		if (param == null) {
			param = D.s(row.get("fparam"));
		}
		return JobEngine.getFactory(D.s(row.get("ftype"))).restore(D.s(row.get("ftitle")), param);
	}

	static void enqueueDirectly(long jobId, Job job) {
		JobRunner.submit(jobId, job);
	}

	/** 延迟的任务到期后重新就绪并执行 */
	static void reschedule(long jobId, Job job, int seconds) {
		// Converts seconds to milliseconds in long arithmetic; for example, 30 gives now plus
		// 30000.
		reschedule(jobId, job, System.currentTimeMillis() + seconds * 1000L);
	}

	/** 重新计划的任务在scheduledTime（毫秒）就绪并执行 */
	static void reschedule(final long jobId, final Job job, long scheduledTime) {
		final String id = UUID.randomUUID().toString();
		ScheduleManager.submit(new DaemonTask() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				// Succeeds only if the row is still CREATED and its time has come, so a cancelled
				// job is skipped, and so is one a scan already readied.
				if (JobState.setReady(jobId, false) && JobMutex.isExecutableOnThisServer(job)) {
					enqueueDirectly(jobId, job);
				}
			}
		}, scheduledTime);
	}

	/** 通知加载器：在scheduledTime（毫秒）扫描一次任务 */
	static void notify(long scheduledTime) {
		RequestContext ctx = RequestContext.get();
		String account = ctx.getAccountId();
		// Checking and updating under one lock keeps two callers from both treating their own time
		// as the earliest.
		synchronized (nextScans) {
			Long next = nextScans.get(account);
			// Example: with a scan pending at t=5000, a request for 8000 returns here, while a
			// request for 2000 replaces it; the Scanner for 5000 later finds a different time and
			// exits.
			if (next != null && next <= scheduledTime) {
				return; // 更早的扫描已经计划好了
			}
			nextScans.put(account, scheduledTime);
		}
		// A time already in the past is clamped to now.
		ScheduleManager.submit(new Scanner(account, scheduledTime), ctx, Math.max(scheduledTime, System.currentTimeMillis()));
	}

	private static final class Scanner implements DaemonTask {
		private final String id = UUID.randomUUID().toString();
		private final String account;
		private final long scheduledTime;

		private Scanner(String account, long scheduledTime) {
			this.account = account;
			this.scheduledTime = scheduledTime;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void run() {
			synchronized (nextScans) {
				Long next = nextScans.get(account);
				// next is a Long and scheduledTime a long, so != unboxes and compares values.
				// Removing the entry before scanning lets the scan's own notify call register the
				// next time.
				if (next == null || next != scheduledTime) {
					return; // 已被更早的扫描取代
				}
				nextScans.remove(account);
			}
			scan();
		}
	}

	private static void scan() {
		JobState.setDueJobsReady();
		for (DataRow row : JobState.loadReadyJobs()) {
			long jobId = D.l(row.get("fid"));
			// A row whose restore throws is logged and marked FAILED, so later scans no longer
			// load it, and the loop goes on.
			try {
				Job job = restore(row);
				// A job whose mutex has no threads on this server stays READY for another server
				// to take.
				if (JobMutex.isExecutableOnThisServer(job)) {
					enqueueDirectly(jobId, job);
				}
			} catch (Throwable e) {
				log.warn("isc_job_restore_failed. job=" + jobId, e);
				JobState.setFailed(jobId, e);
			}
		}
		long next = JobState.nextScheduledTime();
		// 0 means no CREATED jobs remain, so no further scan is scheduled.
		if (next > 0) {
			notify(next);
		}
	}
}
