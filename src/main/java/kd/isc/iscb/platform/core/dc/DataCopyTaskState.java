/*
 * Keeps a data copy execution's row in T_ISC_DATA_COPY_EXECUTION in step with the work being done.
 * An instance is a daemon task that, while its runner reports running, writes the counter's
 * progress and a forecast end time into the row and then resubmits itself. The static methods move
 * the row between states ('R', 'W', 'F', 'C') with updates keyed on fid and, mostly, the state the
 * caller last saw, so only the caller whose view is current wins. Each method opens its own ISCB
 * connection and closes it in finally.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.Counter;

/**
 * 数据复制任务运行状态监视
 *
 */
public final class DataCopyTaskState implements DaemonTask {
	
	/**
	 * Delay handed to ScheduleManager.submit between refreshes; its unit is whatever that method
	 * uses.
	 */
	protected static final int INTERVAL = 5; // 刷新主表间隔 //
	private DataCopyRunner runner;
	/**
	 * Random per instance, so every monitor has its own task identity.
	 */
	private String id = UUID.randomUUID().toString();
	
	@Override
	public String getId() {
		return this.id;
	}

	public DataCopyTaskState(DataCopyRunner runner) {
		this.runner = runner;
	}

	@Override
	public void run() {
		// Once the runner stops, the task is not resubmitted, which ends the refresh chain.
		if (!runner.isRunning()) {
			return;
		}
		// 刷新执行任务状态表的修改时间 //
		refreshModifiedTime();
		// 间隔后再次刷新//
		ScheduleManager.submit(this, INTERVAL);
	}

	/**
	 * Returns false when there is no counter and true when exactly one row changed; any error is
	 * logged and still reported as true. run ignores the result.
	 */
	private boolean refreshModifiedTime() {
		Counter c = runner.getParam().getCounter();
		if (c == null) {
			return false;
		}
		Connection cn = null;
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			Timestamp endTime = forcastEndTime(c);
			// The byte counts are joined into the SQL text rather than bound. The WHERE fstate='R'
			// guard keeps a row that has already left the running state from being overwritten,
			// and the update then touches no rows.
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, fend_time=?, ftotal_count=?, fsuccess_count=?, ffailed_count=?, fignored_count=?, "
					+ "fprepare_time=?, fread_time=?, fconvert_time=?, fload_time=?, fread_bytes="
					+ c.getReadBytes()
					+ ",fload_bytes="
					+ c.getLoadBytes()
					+ ", fthread_count=?, fbatch_size=?, fhost=? WHERE fstate='R' and fid="
					+ runner.getParam().getExecutionId();
			List<Object> values = Arrays.asList(now, endTime, c.getTotalCount(), c.getSuccessCount(), c.getFailedCount(), c.getIgnoredCount(), 
					c.getPrepareTime(), c.getReadTime(), c.getConvertTime(), c.getLoadTime(), 
					c.getThreadCount(), c.getBatchSize(), TaskManager.getInstanceId());
			// Must match the values list entry by entry for the thirteen placeholders.
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
					Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, 
					Types.INTEGER, Types.INTEGER, Types.VARCHAR);
			cn = TX.getConnection("ISCB", false);
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} catch (Throwable e) {
			logger.warn("failed to update dc state.", e);
			return true;
		}finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 尝试开始执行任务，更新执行状态表（执行次数+1, 执行主机，状态，开始时间，...
	 *
	 */
	public static boolean setStarting(long executionId, String state, boolean first) {
		// A running execution is reported as started without touching the row.
		if ("R".equals(state)) { // 目前处于正在运行实例时不退出//
			return true;
		}
		if ("S".equals(state) || "X".equals(state) || "P".equals(state)) {// 这些状态下不开始执行
			return false;
		}
		
		// Matches both fid and the state the caller saw. If another host changed the row in
		// between, no row is updated and false is returned.
		boolean updated = updateExecution(executionId, state);
		// On reruns, this execution's exec log rows in state 'F' are set to 'G'.
		if (updated && !first) { //非首次执行时重置失败的执行日志状态//
			updateExecLog(executionId);
		}
		return updated;
	}

	private static void updateExecLog(long executionId) {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", false);
			String sql = "UPDATE t_isc_data_copy_exec_log SET fstate='G' WHERE fdata_copy_execution=? AND fstate='F'";				
			DbUtil.executeUpdate(cn, sql, Collections.singletonList(executionId), Collections.singletonList(Types.BIGINT));			
		}finally {
			DbUtil.close(cn, true);
		}
	}

	private static boolean updateExecution(long executionId, String state) {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", false);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Stamps start time and host, clears the end time, resets the counts with ftotal_count
			// at -1, and adds one to fexecute_count.
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, fstart_time=?, fhost=?, fend_time=null, fstate='R', ftotal_count=-1, fsuccess_count=0, ffailed_count=0, "
					+ " fignored_count=0,fthread_count=0, fexecute_count = fexecute_count + 1 WHERE fid= ? and fstate = ? ";
			List<Object> values = Arrays.asList(now, now, TaskManager.getInstanceId(), executionId, state);
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	static boolean setWaiting(long executionId, String state) {
		Connection cn = null;
		try {
			// 状态设置为等待执行//
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, fhost=?, fend_time=null, fstate='W', ftotal_count=-1, fsuccess_count=0, ffailed_count=0, "
					+ "fignored_count=0,fthread_count=0 WHERE fstate = ? and fid= ?";
			// Order follows the placeholders: time, host, then fstate before fid.
			List<Object> values = Arrays.asList(now, TaskManager.getInstanceId(), state, executionId);
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
			cn = TX.getConnection("ISCB", false);
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		}finally {
			DbUtil.close(cn, true);
		}
	}

	public static boolean setFailed(long executionId) {
		Connection cn = null;
		try {
			// Unlike the others this update has no state guard, and it returns true whatever the
			// row count; only an exception yields false.
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=? ,fstate='F' WHERE fid=" + executionId;
			List<Object> values = Collections.singletonList(new Timestamp(System.currentTimeMillis()));
			List<Integer> types = Collections.singletonList(Types.TIMESTAMP);
			cn = TX.getConnection("ISCB", false);
			DbUtil.executeUpdate(cn, sql, values, types);
			return true;
		}catch(Exception e) {
			logger.warn("保存失败状态失败：", e);
			return false;
		}finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 恢复正在运行的执行记录的状态
	 *
	 */
	static boolean restoreState(long executionId) {
		Connection cn = null;
		try {
			// Applies only from 'R' and moves the row to 'C' with a blank host and counts set to
			// -1.
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?,fstart_time=null, fhost=' ', fend_time=null, fstate='C', ftotal_count=-1, fsuccess_count=-1, ffailed_count=-1, fthread_count=0 WHERE fstate = 'R' and fid="+executionId;
			cn = TX.getConnection("ISCB", false);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			List<Object> values = Collections.singletonList(now);
			List<Integer> types = Collections.singletonList(Types.TIMESTAMP);
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		}finally {
			DbUtil.close(cn, true);
		}
	}
	
	/**
	 * 根据预计耗时计算预计结束时间
	 */
	public static Timestamp forcastEndTime(Counter counter) {
		long start = counter.getStartTime();
		long elapsed = System.currentTimeMillis() - counter.getStartTime();
		long total = counter.getTotalCount();
		long count = (long)counter.getFailedCount() + (long)counter.getSuccessCount();
		// 在执行的前10秒，不预计时间
		if (elapsed > 10000 && count > 0) {
			final long FIFTY_DAYS = 50L * 24 * 3600 * 1000;
			long ts = start + Math.min(elapsed * total / count, FIFTY_DAYS);
			return new Timestamp(ts);
		}
		return null;
	}

	/**
	 * 日志对象
	 *
	 */
	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
