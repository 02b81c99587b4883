/*
 * Replays stored data-copy execution log records by id as a background job. A record with a source
 * data tag is retried, and any other record is marked omitted. The success, omitted and failed
 * counters feed the summary and the progress texts. A failure that is not a HandledException is
 * kept and rethrown only after the loop, so the remaining records are still processed.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.misc.StringUtil;

public class ExecutionLogRedoJob implements Job {
	public static final JobFactory FACTORY = new ExecutionLogRedoJobFactory();
	private static Log logger = LogFactory.getLog(ExecutionLogRedoJob.class);

	/**
	 * Only the ids are serialized through getParam. The counters and the current label are
	 * transient.
	 */
	private List<Object> logIds;
	private transient AtomicInteger success = new AtomicInteger(0);
	private transient AtomicInteger failed = new AtomicInteger(0);
	private transient AtomicInteger ommitted = new AtomicInteger(0);
	/**
	 * Volatile because getRealtimeProgress reads it to show which record is in progress.
	 */
	private transient volatile String judgefields;
	/**
	 * Only the last unhandled failure is kept, since each new one overwrites it.
	 */
	private Throwable error;

	public ExecutionLogRedoJob(List<Object> logIds) {
		this.logIds = logIds;
	}

	@Override
	public String getParam() {
		return ExecutionLogRedoJobFactory.getParam(logIds);
	}

	@Override
	public String getTitle() {
		return String.format(ResManager.loadKDString("日志重做（%s）", "ExecutionLogRedoJob_11", "isc-iscb-platform-core"),
				logIds.size());
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		for (Object id : logIds) {
			// Checked before loading each record, so a cancel takes effect between records.
			SignalManager.checkCancelSignal();
			DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_exec_log");
			judgefields = D.s(log.getString("judgefields"));
			if (D.s(log.get("source_data_tag")) != null) {
				retry(log);
			} else {
				omit(log);
			}
		}
		if (error != null) {
			throw D.e(error);
		}
	}

	private void omit(DynamicObject log) {
		DataCopyTask.omitLog(log);
		ommitted.incrementAndGet();
	}

	private void retry(DynamicObject log) {
		try {
			ExecutionLogRetry.execute(log);
			success.incrementAndGet();
		} catch (Throwable e) {
			failed.incrementAndGet();
			logger.error("日志重试执行出错：" + StringUtil.getCascadeMessage(e), e);
			// A HandledException counts as failed but does not update the log record or set error.
			if (!(e instanceof HandledException)) {
				error = e;
				DataCopyTask.updateLog(log, e);
			}

		}
	}

	@Override
	public String getJobSummary() {
		return String.format(
				ResManager.loadKDString("本次处理了 %1$s 条日志，其中：成功 %2$s条，忽略 %3$s条，失败 %4$s条。", "ExecutionLogRedoJob_1",
						"isc-iscb-platform-core"),
				logIds.size(), success, ommitted, failed);
	}

	@Override
	public String refreshProgress() {
		return String.format(
				ResManager.loadKDString("%1$s/%2$s，其中：成功 %3$s条，忽略 %4$s条，失败 %5$s条。", "ExecutionLogRedoJob_2",
						"isc-iscb-platform-core"),
				getCount(), logIds.size(), success, ommitted, failed);
	}

	/**
	 * Each completed record adds to exactly one of the three counters.
	 */
	private int getCount() {
		return success.get() + ommitted.get() + failed.get();
	}

	@Override
	public Job.Progress getRealtimeProgress() {
		StringBuilder sb = new StringBuilder();
		if (judgefields != null) {
			sb.append(String.format(
					ResManager.loadKDString("正在处理：%1$s...\r\n", "ExecutionLogRedoJob_4",
							"isc-iscb-platform-core"),
					judgefields));
		}
		sb.append(String.format(
				ResManager.loadKDString("已处理 %1$s条，其中：成功 %2$s条，忽略 %3$s条，失败 %4$s条。", "ExecutionLogRedoJob_3",
						"isc-iscb-platform-core"),
				getCount(), success, ommitted, failed));

		// The total is the number of ids and the done figure is the counter sum, so the progress
		// can reach 100% only when every record has finished.
		return new Job.Progress(logIds.size(), getCount(), sb.toString());
	}

}
