/*
 * Deletes old data stream trace, log and stream rows for the current account on a repeating
 * schedule. run returns without rescheduling when the stream table is not listed in
 * KSQL_USERTABLES, and rechecks after 60 seconds on a non-master node. Otherwise it cleans and
 * resubmits itself every 4 hours, unless the error message suggests a table is missing. Cleaning
 * sets a cutoff from the tenant's retention in days, 7 by default. For each table it then
 * repeatedly selects up to 100 ids older than the cutoff and deletes them by id, committing each
 * batch.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;

public class DataStreamCleanerTask implements Task {

	/**
	 * The account id in the task id gives each account its own cleaner entry in the scheduler.
	 */
	private String id = "DF_CLEAN:" + RequestContext.get().getAccountId();
	private static final int offset = 4 * 3600;// 4小时执行一次
	private static final int DELETE_BATCH_SIZE = 100;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		// Returning here submits nothing, so the task stays idle until something submits it again.
		if (isNotReady()) {// 数据表未创建 等清理表创建后才会被触发。
			return;
		}
		if (!JobEngine.isMaster()) {
			ScheduleManager.submit(this, 60);// 只在主节点执行，其他节点稍后再检查
			return;
		}
		boolean exit = false;
		try {
			doCleanTask();
		} catch (Throwable e) {
			logger.warn("数据流清理日志出现异常", e);
			String message = e.getMessage();
			if (message != null) {
				// A matching message sets exit, and the finally block then skips the next
				// submission.
				exit = message.contains("doesn't exist") || message.contains("unknown");// 表不存在
			}
		} finally {
			if (!exit) {
				ScheduleManager.submit(this, offset);
			}
		}
	}

	private void doCleanTask() {
		int keepDays = 0;
		// A value that fails to convert falls back to 7 days with a warning; the check below also
		// turns 0 into 7.
		try {
			keepDays = D.i(ContextUtil.getTenantProperty("ISCX_DF_LOGS_KEEP_DAYS"));
		} catch (Exception e) {
			keepDays = 7;
			logger.warn("数据流清理日期配置出错："+ContextUtil.getTenantProperty("ISCX_DF_LOGS_KEEP_DAYS"));
		}
		if (keepDays == 0) {
			keepDays =7;
		}
		long now = System.currentTimeMillis();
		// Example: 7 days subtracts 604800000 ms from now; the 1000L keeps the product in long
		// arithmetic.
		Timestamp value = new Timestamp(now - keepDays * 24 * 3600 * 1000L);
		List<Object> values = Collections.singletonList(value);
		List<Integer> types = Collections.singletonList(Types.TIMESTAMP);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Traces and logs are cleared before the stream rows themselves.
			int traces = deleteLogs(cn, "t_iscx_data_stream_trace", "ftime", values, types);
			int logs = deleteLogs(cn, "t_iscx_data_stream_log", "ftime", values, types);
			int streams = deleteLogs(cn, "t_iscx_datax_stream", "fmodifytime", values, types);
			logger.warn("数据流日志已成功清理，其中明细日志" + traces + "条,错误日志" + logs + "条，流程实例" + streams + "条");
		} finally {
			DbUtil.close(cn);
		}
	}

	private int deleteLogs(Connection cn, String tableName, String indexField, List<Object> values,
			List<Integer> types) {
		int sum = 0;
		int deleted;
		// Example: 250 old rows delete as 100, 100 and 50, and the short last batch ends the loop
		// with sum 250. An exact multiple such as 200 costs one extra query that finds nothing.
		do {
			String sql = "SELECT top " + DELETE_BATCH_SIZE + " fid FROM " + tableName + " WHERE " + indexField + " < ? ";
			deleted = deleteTop(cn, tableName, sql, values, types);
			sum += deleted;
		} while (deleted >= DELETE_BATCH_SIZE);// 不足一批时说明已删完
		return sum;

	}

	private int deleteTop(Connection cn, String tableName, String sql, List<Object> values, List<Integer> types) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);
		try {
			List<Object> ids = new ArrayList<Object>(DELETE_BATCH_SIZE);
			List<Integer> idTypes = new ArrayList<Integer>(DELETE_BATCH_SIZE);
			// The ids, their types and the ? placeholders are filled in the same pass, so their
			// counts always match.
			StringBuilder whereSql = generateWhereSql(idTypes, reader, ids);
			// No rows means no DELETE is issued, and the 0 ends the caller's loop.
			if (ids.isEmpty()) {
				return 0;
			}
			String removeSql = "DELETE FROM " + tableName + whereSql;
			int count = DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
			// Committing each batch keeps earlier deletions even if a later batch fails.
			commit(cn);
			return count;
		} finally {
			DbUtil.close(reader);
		}
	}


	private void commit(Connection cn) {
		try {
			// Commits only when the connection is not in auto-commit mode; a SQLException is
			// wrapped as TRANS_COMMIT_FAILURE.
			if (cn != null && !cn.getAutoCommit()) {
				cn.commit();
			}
		} catch (SQLException e) {
			throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
		}
	}

	private StringBuilder generateWhereSql(List<Integer> types, ObjectReader<DataRow> reader, List<Object> ids) {
		StringBuilder where = new StringBuilder(" WHERE fid in(");
		for (DataRow row = reader.read(); row != null; row = reader.read()) {
			// A comma goes before every id but the first, so three rows give " WHERE fid
			// in(?,?,?)".
			if (!ids.isEmpty()) {
				where.append(',');
			}
			ids.add(row.get("fid"));
			where.append('?');
			types.add(Types.BIGINT);
		}
		where.append(')');
		return where;
	}

	private boolean isNotReady() {
		Connection cn = null;
		try {
			String sql = "select count(*) as c from KSQL_USERTABLES WHERE KSQL_TABNAME='T_ISCX_DATAX_STREAM'";
			// Uses its own connection, which is closed in finally whatever the query returns.
			cn = TX.__getConnection("ISCB", true);
			return D.i(DbUtil.executeScalar(cn, sql)) == 0;
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static Log logger = LogFactory.getLog(DataStreamCleanerTask.class);

}
