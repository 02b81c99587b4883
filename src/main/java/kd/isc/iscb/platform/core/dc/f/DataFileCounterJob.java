package kd.isc.iscb.platform.core.dc.f;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.Counter;

/**
 * 定时把执行中的数据导入导出任务的计数刷新到任务单据上，任务结束后停止
 */
public class DataFileCounterJob implements Task {

	private static final Log logger = LogFactory.getLog(DataFileCounterJob.class);
	private static final int INTERVAL_SECONDS = 5;

	private final DataFileJob job;

	public DataFileCounterJob(DataFileJob job) {
		this.job = job;
	}

	@Override
	public String getId() {
		return "DataFileCounter_" + job.getParam();
	}

	@Override
	public void run() {
		if (job.isFinished()) {
			return;
		}
		try {
			refresh();
		} catch (Throwable e) {
			logger.warn("DataFileCounterJob(" + job.getParam() + ") refresh failed.", e);
		}
		if (!job.isFinished()) {
			ScheduleManager.submit(this, INTERVAL_SECONDS);
		}
	}

	/**
	 * 只更新执行中任务的计数列，不覆盖任务结束时写入的状态
	 */
	private void refresh() {
		Counter counter = job.getCounter();
		int success = counter.getSuccessCount();
		int failed = counter.getFailedCount();
		int ignored = counter.getIgnoredCount();
		int total = Math.max(counter.getTotalCount(), success + failed + ignored);
		String sql = "UPDATE " + job.getAction().getJobTableName()
				+ " SET ftotal_count = ?, fsuccess_count = ?, ffailed_count = ?, fignored_count = ? WHERE fid = ? AND fstate = 'R'";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, Arrays.<Object> asList(total, success, failed, ignored, D.l(job.getParam())),
					Arrays.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
