/*
 * Counts and deletes log rows in the ISCB database for a range of values, handling one LogEnum per
 * table group, and records each cleanup run in T_ISCB_LOG_CLEANUP_LOG. handleQuery and
 * getAllCounts run one COUNT per LogEnum. handleDelete first marks any leftover "running" record
 * as aborted, then inserts a new running record, then deletes ids in batches, removing slave and
 * ml rows before each master row. Progress is shared through the page cache: each master table
 * name key holds that table's figure and "totalNum" holds the running total, while the
 * AtomicInteger index is bumped per table counted and per row deleted. The where clause is a
 * single upper bound when range has one element and an inclusive two-bound test otherwise, with
 * state filters chosen by table name.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class ClearLogUtil {

	private static final String STATE_RUNNING = "running";
	/**
	 * Size of each TOP id select; deleteLogs repeats the select until a batch deletes nothing.
	 */
	private static final int NUMBER = 10000;// 一次最多删除10000条数据
	/**
	 * FREMARK receives the remark trimmed to this length, while FREMARK_TAG keeps the full text.
	 */
	private static final int MAXLENGTH = 50;// 备注最大长度

	/**
	 * Writes each LogEnum's count into the page cache under its master table name and bumps index
	 * once per entry, checking for cancellation before each count. Returns without doing anything
	 * if the cache, params or range is null, or if params is empty.
	 */
	public static void handleQuery(Map<String, LogEnum> params, List<Object> range, boolean isAllState, IPageCache pageCache, AtomicInteger index) {
		if (pageCache == null || params == null || params.size() <= 0 || range == null) {
			return;
		}
		// A one-element range selects the "<= ?" form in generateWhere; any other size selects the
		// two-bound form.
		boolean single = range.size() == 1;

		for (Entry<String, LogEnum> entry : params.entrySet()) {
			SignalManager.checkCancelSignal();
			long count = queryLogs(entry.getValue(), range, isAllState, single);
			pageCache.put(entry.getValue().getMasterTable(), D.s(count));
			index.incrementAndGet();
		}
	}

	/**
	 * Runs the whole cleanup and rewrites the cleanup record after each LogEnum. On cancellation
	 * the TaskCancelException is rethrown unchanged, and any other exception is wrapped in
	 * IscBizException. In both cases buildRemark first stores the per-table figures and the
	 * exception text, with state cancelled or failed.
	 */
	public static void handleDelete(Map<String, LogEnum> params, List<Object> range, boolean isAllState, IPageCache pageCache, AtomicInteger index) {
		// 有可能上一次任务服务器异常退出，上一次任务未结束，需要重新将其任务状态设置中断
		updateRecord("aborted", ResManager.loadKDString("服务器异常，请重新清理。", "ClearLogUtil_0", "isc-iscb-platform-core", new Object[0]), STATE_RUNNING);

		// The abort update above runs before these checks, so even a call with nothing to delete
		// resets every running record to aborted.
		if (pageCache == null || params == null || params.size() <= 0 || range == null) {
			return;
		}
		boolean single = range.size() == 1;

		Timestamp startTime = new Timestamp(System.currentTimeMillis());
		StringBuilder remark = new StringBuilder();
		long totalNum = 0;

		// 插入一条运行记录，状态为:running
		long id = saveRecord(ResManager.loadKDString("清理日志正在进行中", "ClearLogUtil_1", "isc-iscb-platform-core", new Object[0]), range, startTime, totalNum);

		try {
			for (Entry<String, LogEnum> entry : params.entrySet()) {
				// totalNum is written back before each table so the per-row increments in
				// deleteSql continue from the total of the finished tables.
				pageCache.put("totalNum", D.s(totalNum));
				int delNum = deleteLogs(entry.getValue(), range, isAllState, single, pageCache, index);
				totalNum += delNum;
				// Example: two types deleting 5 and 3 rows give the remark "A:5；B:3；" and a
				// totalNum of 8.
				remark.append(entry.getValue().getLogType()).append(':').append(delNum).append('；');
				// 修改已经运行记录的remark
				updateRecord(remark.toString(), STATE_RUNNING, totalNum, id);
			}
		} catch (TaskCancelException e) {
			// The figures come from the page cache keys that deleteSql increments per row, so rows
			// removed before the failure are counted.
			buildRemark(params, pageCache, "cancelled", StringUtil.toString(e), id);
			throw e;
		} catch (Exception e) {
			buildRemark(params, pageCache, "failed", StringUtil.toString(e), id);
			throw new IscBizException(e);
		}
		// 修改状态为complete
		updateRecord(remark.toString(), "complete", totalNum, id);
	}

	/**
	 * Returns 0 for a null LogEnum or range. Any failure becomes IscBizException, and the
	 * connection is closed in every case. The values and types from the LogEnum must match the
	 * placeholders generateWhere emits.
	 */
	private static long queryLogs(LogEnum logEnum, List<Object> range, boolean isAllState, boolean single) {
		if (logEnum == null || range == null) {
			return 0;
		}
		long count = 0;
		Connection cn = TX.getConnection("ISCB", true);
		String sql = "SELECT COUNT(*) FROM " + logEnum.getMasterTable() + generateWhere(logEnum, single, isAllState);
		try {
			count = DbUtil.executeCount(cn, sql, logEnum.changeRange(range), logEnum.getTypes(single));
		} catch (Exception e) {
			throw new IscBizException(e);
		} finally {
			DbUtil.close(cn, false);
		}
		return count;
	}

	/**
	 * Re-runs the same TOP select until deleteSql reports 0. Deleted ids no longer match the
	 * query, so each pass reaches further rows. Example: 25000 matching rows are removed in
	 * batches of 10000, 10000 and 5000, followed by an empty pass.
	 */
	private static int deleteLogs(LogEnum logEnum, List<Object> range, boolean isAllState, boolean single, IPageCache pageCache, AtomicInteger index) {
		if (logEnum == null || range == null) {
			return 0;
		}
		Connection cn = TX.getConnection("ISCB", false);
		ObjectReader<DataRow> reader = null;
		int delNum = 0;
		try {
			// There is no ORDER BY, so each batch is any up-to-10000 matching ids.
			String sqlTop = "SELECT TOP " + NUMBER + " FID FROM " + logEnum.getMasterTable() + generateWhere(logEnum, single, isAllState);
			while (true) {
				reader = DbUtil.executeQuery(cn, sqlTop, logEnum.changeRange(range), logEnum.getTypes(single));
				try {
					int num = deleteSql(cn, reader, logEnum, pageCache, index);
					if (num == 0) {
						break;
					}
					delNum += num;
				} finally {
					// The reader is closed after each batch, before the next query runs on the
					// same connection.
					DbUtil.close(reader);
				}
			}
		} finally {
			DbUtil.close(cn, true);
		}
		return delNum;
	}

	/**
	 * For each id it deletes from the slave table and the ml table when they are named, then from
	 * the master table. It also bumps index, the master table's cache counter and totalNum per
	 * row, so progress is visible mid-run. It returns the number of ids read, or 0 when the master
	 * table name is empty, which ends the loop in deleteLogs.
	 */
	private static int deleteSql(Connection cn, ObjectReader<DataRow> reader, LogEnum logEnum, final IPageCache pageCache, final AtomicInteger index) {
		if (StringUtil.isEmpty(logEnum.getMasterTable())) {
			return 0;
		}
		int num = 0;
		DataRow row = reader.read();
		while (row != null) {
			// Checked before each id, so a cancel stops mid-batch without touching the next row.
			SignalManager.checkCancelSignal();
			if (!StringUtil.isEmpty(logEnum.getSlaveTable())) {
				executeSql(cn, logEnum.getSlaveTable(), "fid", D.s(row.get("fid")));
			}
			if (!StringUtil.isEmpty(logEnum.getMlTable())) {
				executeSql(cn, logEnum.getMlTable(), "fid", D.s(row.get("fid")));
			}
			executeSql(cn, logEnum.getMasterTable(), "fid", D.s(row.get("fid")));

			index.incrementAndGet();
			num++;
			// Read-modify-write on the page cache values, once per deleted row.
			long master = D.l(pageCache.get(logEnum.getMasterTable()));
			master++;
			pageCache.put(logEnum.getMasterTable(), D.s(master));

			long totalNum = D.l(pageCache.get("totalNum"));
			totalNum++;
			pageCache.put("totalNum", D.s(totalNum));
			row = reader.read();
		}
		return num;
	}

	private static void executeSql(Connection cn, String table, String field, String fid) {
		if (StringUtil.isEmpty(table)) {
			return;
		}
		String slaveSql = genDelSql(table, field, fid);
		DbUtil.executeUpdate(cn, slaveSql);
	}

	/**
	 * Builds a literal statement with the id in quotes. Example: table T, field fid and id 42 give
	 * "DELETE FROM T WHERE fid= '42'".
	 */
	private static String genDelSql(String table, String field, String fid) {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(table);
		sql.append(" WHERE ").append(field).append("= '");
		sql.append(fid);
		sql.append('\'');
		return sql.toString();
	}

	/**
	 * Example: field F with single set gives " WHERE (F <=? )"; without single it gives " WHERE (F
	 * >=? AND F <= ?)".
	 */
	private static String generateWhere(LogEnum logEnum, boolean single, boolean isAllState) {
		StringBuilder sql = new StringBuilder();
		if (single) {
			sql.append(" WHERE (").append(logEnum.getField()).append(" <=? )");
		} else {
			sql.append(" WHERE (").append(logEnum.getField()).append(" >=? AND ").append(logEnum.getField()).append(" <= ?)");
		}
		handleWhereState(sql, logEnum, isAllState);
		return sql.toString();
	}

	/**
	 * With isAllState, three named tables are limited to their finished states, spelled per table,
	 * and other tables get no state filter. Without it, a LogEnum that has field0 is limited to
	 * one value chosen by master table name, with 'S' for any unlisted table.
	 */
	private static void handleWhereState(StringBuilder sql, LogEnum logEnum, boolean isAllState) {
		if (isAllState) {
			if ("T_ISC_JOB_INST".equals(logEnum.getMasterTable())) {
				sql.append(" AND (FSTATE = 'FAILED' or FSTATE = 'COMPLETE')");
			} else if ("T_ISC_SF_PROC_INST".equals(logEnum.getMasterTable())) {
				sql.append(" AND (FSTATE = 'Failed' or FSTATE = 'Complete')");
			} else if ("T_DBC_TABLE_COPY_LOG".equals(logEnum.getMasterTable())) {
				sql.append(" AND (FSTATE = 'FAILED' or FSTATE = 'SUCCESS' or FSTATE = 'ABORTED')");
			}
		} else if (!StringUtil.isEmpty(logEnum.getField0())) {
			if ("T_ISC_SF_PROC_LOG".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'INFO')");
			} else if ("T_ISC_JOB_INST".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'COMPLETE')");
			} else if ("T_ISC_SF_PROC_INST".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'Complete')");
			} else if ("T_ISCB_BILL_LOG_RELATION".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'9')");
			} else if ("T_DBC_TABLE_COPY_LOG".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'SUCCESS')");
			} else {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'S')");
			}
		}
	}

	/**
	 * Reads the start time and operator of the record whose FSTART_TIME equals the newest one;
	 * failures are wrapped in IscBizException.
	 */
	public static DataRow getRecord() {
		Connection cn = TX.getConnection("ISCB", true);
		String sql = "SELECT FSTART_TIME,FOPERATOR_ID FROM T_ISCB_LOG_CLEANUP_LOG WHERE FSTART_TIME=(SELECT MAX(FSTART_TIME) FROM T_ISCB_LOG_CLEANUP_LOG)";
		DataRow dataRow = null;
		try {
			dataRow = DbUtil.executeRow(cn, sql);
		} catch (Exception e) {
			throw new IscBizException(e);
		} finally {
			DbUtil.close(cn, false);
		}
		return dataRow;
	}

	/**
	 * Inserts a running record with a null end time, the current user, the range's toString text
	 * and this server's id. It returns the generated id, or returns 0 without inserting when range
	 * or remark is null.
	 */
	private static long saveRecord(String remark, List<Object> range, Timestamp startTime, Long totalCount) {
		if (range == null || remark == null) {
			return 0;
		}
		Connection cn = TX.getConnection("ISCB", false);
		long operatorId = UserServiceHelper.getCurrentUserId();
		long id = DB.genLongId("T_ISCB_LOG_CLEANUP_LOG");
		String rangeTime = range.toString();
		String serverId = NetUtil.getServerId();
		String insert = "INSERT INTO T_ISCB_LOG_CLEANUP_LOG (FID,FSTART_TIME,FEND_TIME,FOPERATOR_ID,FLOG_TIME_RANGE,FSTATE,FREMARK,FREMARK_TAG,FTOTAL_COUNT,FSERVER_ID) VALUES (?,?,?,?,?,?,?,?,?,?)";
		List<Object> values = Arrays.<Object>asList(id, startTime, null, operatorId, rangeTime, STATE_RUNNING, StringUtil.trim(remark, MAXLENGTH), remark, totalCount, serverId);
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
		try {
			DbUtil.executeUpdate(cn, insert, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
		return id;
	}

	/**
	 * Sets FEND_TIME to now on every call, so intermediate progress updates also move the end
	 * time. A null remark skips the update.
	 */
	private static void updateRecord(String remark, String state, Long totalCount, long id) {
		if (remark == null) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", false);
		Timestamp endTime = new Timestamp(System.currentTimeMillis());
		String insert = "UPDATE T_ISCB_LOG_CLEANUP_LOG SET FEND_TIME=?, FSTATE=?, FREMARK=?, FREMARK_TAG=?, FTOTAL_COUNT=? WHERE FID=?";
		List<Object> values = Arrays.<Object>asList(endTime, state, StringUtil.trim(remark, MAXLENGTH), remark, totalCount, id);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT);
		try {
			DbUtil.executeUpdate(cn, insert, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Updates every record in the given state, with no filter on server id, and leaves FEND_TIME
	 * and FTOTAL_COUNT unchanged.
	 */
	private static void updateRecord(String state, String remark, String condition) {
		Connection cn = TX.getConnection("ISCB", false);
		String insert = "UPDATE T_ISCB_LOG_CLEANUP_LOG SET FSTATE=?, FREMARK=?, FREMARK_TAG=? WHERE FSTATE=?";
		List<Object> values = Arrays.<Object>asList(state, StringUtil.trim(remark, MAXLENGTH), remark, condition);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		try {
			DbUtil.executeUpdate(cn, insert, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Sums queryLogs over all entries, without writing to the page cache and without cancellation
	 * checks; it returns 0 for null or empty input.
	 */
	public static long getAllCounts(Map<String, LogEnum> params, List<Object> range, boolean isAllState) {
		long counts = 0;
		if (params == null || params.size() <= 0 || range == null) {
			return counts;
		}
		boolean single = range.size() == 1;
		for (Entry<String, LogEnum> entry : params.entrySet()) {
			counts += queryLogs(entry.getValue(), range, isAllState, single);
		}
		return counts;
	}

	/**
	 * Rebuilds the remark from the page cache rather than from the handleDelete builder, appends
	 * the exception text, and stores the cached totalNum.
	 */
	private static void buildRemark(Map<String, LogEnum> params, IPageCache pageCache, String state, String e, long id) {
		StringBuilder remark = new StringBuilder();
		for (Entry<String, LogEnum> entry : params.entrySet()) {
			LogEnum logEnum = entry.getValue();
			remark.append(logEnum.getLogType());
			remark.append(':');
			remark.append(D.l(pageCache.get(logEnum.getMasterTable())));
			remark.append('；');
		}
		remark.append(e);
		updateRecord(remark.toString(), state, D.l(pageCache.get("totalNum")), id);
	}
}
