/*
 * Periodically recovers stalled executions. On the master node, run finds executions in state R
 * whose modify time is older than five minutes. For each one that no running job owns, it restores
 * the state and starts the execution again. The task always reschedules itself, so one instance
 * per account keeps running.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 监视执行中的数据集成执行实例：执行中的实例每隔几秒刷新一次修改时间（见 DataCopyTaskState），
 * 长时间未刷新说明执行它的节点已停止，此时把它恢复为待执行并重新提交。
 */
public class DataCopyTaskMonitor implements Task {

	private static final Log logger = LogFactory.getLog(DataCopyTaskMonitor.class);
	/**
	 * 300000 ms. For example, at a current time of 1000000 ms the deadline is 700000, so a row
	 * last modified at 650000 is picked.
	 */
	private static final long INACTIVE_MILLIS = 5 * 60 * 1000L;// 5分钟未刷新视为失效
	private static final int INTERVAL = 120;

	private final String id;

	DataCopyTaskMonitor(String accountId) {
		this.id = "DCM:" + accountId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		if (!JobEngine.isMaster()) {
			// Other nodes only reschedule, with the shorter delay, and do not scan.
			ScheduleManager.submit(this, 60);// 只在主节点执行，其他节点稍后再检查
			return;
		}
		// One failure ends the scan for this round, and the remaining rows are looked at again on
		// the next run.
		try {
			Timestamp deadline = new Timestamp(System.currentTimeMillis() - INACTIVE_MILLIS);
			for (DataRow row : searchInactiveExecutions(deadline)) {
				recover(D.l(row.get("fid")));
			}
		} catch (Throwable e) {
			logger.warn("DataCopyTaskMonitor failed.", e);
		} finally {
			// Resubmitted even after an error, so monitoring does not stop.
			ScheduleManager.submit(this, INTERVAL);
		}
	}

	private static void recover(long executionId) {
		// A running job means the execution is still being processed, so its old modify time is
		// ignored.
		if (JobEngine.existsRunningJobWithOwnerId(executionId)) {
			return;
		}
		// The execution is reloaded and started only when restoreState returns true.
		if (DataCopyTaskState.restoreState(executionId)) {
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
			logger.info("data_copy_execution_recovered. id=" + executionId + ", number=" + execution.get("number"));
			DataCopyTask.start(execution, false);
		}
	}

	private static List<DataRow> searchInactiveExecutions(Timestamp deadline) {
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			String sql = "SELECT fid FROM T_ISC_DATA_COPY_EXECUTION WHERE fstate = 'R' AND fmodifytime < ?";
			return DbUtil.executeList(cn, sql, Collections.singletonList(deadline),
					Collections.singletonList(Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn, false);
		}
	}
}
