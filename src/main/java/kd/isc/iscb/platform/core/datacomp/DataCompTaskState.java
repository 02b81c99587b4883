/*
 * Tracks a data comparison execution record in table T_ISC_DATA_COMP_EXE. An instance is a
 * self-rescheduling daemon task that runs every 5 seconds while its runner reports running. Each
 * run copies the runner's counters into the record, but only while the record is still in state R.
 * Static methods move the record between states. setStarting and setWaiting change it only when
 * its current state matches the expected one, and report whether exactly one row changed.
 * setFailed marks it F with an end time whatever its current state.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 数据对比任务运行状态监视：运行期间定时把计数刷新到执行记录（T_ISC_DATA_COMP_EXE）
 */
public final class DataCompTaskState implements DaemonTask {

	private static final int INTERVAL = 5; // 刷新间隔（秒）
	private final DataCompRunner runner;
	private final String id = UUID.randomUUID().toString();

	public DataCompTaskState(DataCompRunner runner) {
		this.runner = runner;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		// Once the runner stops, the task returns without rescheduling, which ends the monitoring
		// loop.
		if (!runner.isRunning()) {
			return;
		}
		refreshCounter();
		ScheduleManager.submit(this, INTERVAL);
	}

	private void refreshCounter() {
		Counter c = runner.getParam().getCounter();
		Connection cn = null;
		try {
			// The fstate='R' condition keeps a late refresh from overwriting a record that has
			// already moved to another state.
			String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?, fsource_count=?, ftar_no_exist_count=?, ftar_no_syn_count=?, ftar_no_same_count=? WHERE fstate='R' AND fid=?";
			// The order of values must match the placeholders and the types list below; the
			// execution id text is converted to a long for the BIGINT column.
			List<Object> values = Arrays.asList(new Timestamp(System.currentTimeMillis()), c.getTotal_count(),
					c.getNot_exist_count(), c.getNot_update_count(), c.getNot_same_count(),
					D.l(runner.getParam().getExecutionId()));
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.INTEGER, Types.INTEGER, Types.INTEGER,
					Types.INTEGER, Types.BIGINT);
			cn = TX.getConnection("ISCB", false);
			DbUtil.executeUpdate(cn, sql, values, types);
		} catch (Throwable e) {
			// Failures are only logged, so run still reschedules and the refresh is tried again
			// after INTERVAL seconds.
			logger.warn("failed to update data comp state.", e);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 尝试开始执行：执行记录由 state 状态改为运行中（R）
	 */
	public static boolean setStarting(long executionId, String state) {
		// A record already in R counts as started, and the update is skipped.
		if ("R".equals(state)) {
			return true;
		}
		// Matching on the expected state acts as a compare-and-set: if the state was changed first
		// by another caller, no row matches and false is returned.
		String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?, fend_time=null, fstate='R' WHERE fid=? AND fstate=?";
		return update(sql, executionId, state);
	}

	/**
	 * 未能获得执行锁时，把执行记录由 state 状态改为等待执行（W）
	 */
	public static boolean setWaiting(long executionId, String state) {
		// Unlike setStarting there is no shortcut; with state W the row still matches and only its
		// modify time and end time change.
		String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?, fend_time=null, fstate='W' WHERE fid=? AND fstate=?";
		return update(sql, executionId, state);
	}

	/**
	 * 执行记录设置为失败（F）
	 */
	public static boolean setFailed(long executionId) {
		Connection cn = null;
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// No state condition here, so the record becomes F whatever state it was in.
			String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?, fend_time=?, fstate='F' WHERE fid=?";
			cn = TX.getConnection("ISCB", false);
			DbUtil.executeUpdate(cn, sql, Arrays.<Object>asList(now, now, executionId),
					Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
			return true;
		} catch (Exception e) {
			// Errors are logged and turned into false rather than thrown.
			logger.warn("保存数据对比失败状态失败：", e);
			return false;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static boolean update(String sql, long executionId, String state) {
		Connection cn = null;
		try {
			List<Object> values = Arrays.<Object>asList(new Timestamp(System.currentTimeMillis()), executionId, state);
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR);
			cn = TX.getConnection("ISCB", false);
			// True only when exactly one row changed; exceptions from the update are not caught
			// here and reach the caller, while the connection is still closed.
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static Log logger = LogFactory.getLog(DataCompTaskState.class);
}
