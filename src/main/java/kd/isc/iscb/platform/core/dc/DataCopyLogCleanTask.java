/*
 * Scheduled task that deletes old rows from integration log tables in batches, keeping a number of
 * days given by the "keep_days" parameter. execute runs fixed stages, each catching its own errors
 * so the next stage still runs: event binding logs, operation logs (30 days), the tables in
 * logTables, finished process instances, EAS connection logs, and trace trees (3 days). Each batch
 * selects up to N fid values older than a cutoff. When ES is enabled it migrates those rows to ES
 * first, then deletes child and "_l" rows, then the main rows, and commits. The isEsEnabled field
 * is set at the start of execute and read later by innerRemoveLogs and deleteTop500, so those must
 * only run inside execute.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class DataCopyLogCleanTask extends AbstractTask {

	private static final String FSTART_TIME = "fstart_time";

	private static final String FCREATETIME = "fcreatetime";

	private static final String FMODIFYTIME = "FMODIFYTIME";

	private static final String FUPDATED_TIME = "fupdated_time";

	private static final String FEND_TIME = "fend_time";

	private static final String FMODIFIED_TIME = "fmodified_time";

	private static final String FRECEIVED_TIME = "freceived_time";

	private static final String FPUBLISHED_TIME = "fpublished_time";

	private static final String FCREATED_TIME = "fcreated_time";

	private static final String FRECORD_TIME = "frecord_time";

	private static final String FTIME = "ftime";

	private static Log logger = LogFactory.getLog(DataCopyLogCleanTask.class);

	/**
	 * Batch size for loopDeleteLog; a batch that deletes fewer rows than this ends the loop.
	 */
	private static int DELETE_BATCH_SIZE = 500;

	/**
	 * Key is the physical table name, A is the time column compared with the cutoff, B is the
	 * entity name passed to ES migration; insertion order fixes the order in which innerRemoveLogs
	 * cleans tables.
	 */
	private static Map<String, Pair<String, String>> logTables = new LinkedHashMap<>();

	/**
	 * For these tables, rows with the same fid in the companion table named tableName + "_l" are
	 * deleted before the main rows.
	 */
	private static Set<String> needDelMultiTable = new HashSet<>();
	
	private static final String T_ISC_DATA_COPY_EXECUTION = "t_isc_data_copy_execution";

	private static final String T_ISC_DC_EXECUTION_PARAMS = "t_isc_dc_execution_params";
	
	private static final String T_DBC_TABLE_COPY_LOG = "t_dbc_table_copy_log";
	
	private static final String T_DBC_TC_LOG_ITEMS = "t_dbc_tc_log_items";
	
	/**
	 * 是否启用ES
	 */
	private boolean isEsEnabled = false;

	static {
		logTables.put("t_iscb_bill_log_relation", new Pair("ftime", "isc_bill_log_relation"));
		logTables.put("t_isc_data_copy_exec_log", new Pair("fcreated_time", "isc_data_copy_exec_log"));
		logTables.put("t_iscb_mq_data_published", new Pair("fpublished_time", "isc_mq_data_published"));
		logTables.put("t_iscb_mq_data_received", new Pair("freceived_time", "isc_mq_data_received"));
		logTables.put("t_iscb_biz_execution", new Pair("fcreated_time", "isc_mq_bill_data_task"));
		logTables.put("t_isc_sf_proc_log", new Pair("fcreated_time", "isc_sf_proc_log"));
		logTables.put("t_isc_sf_proc_inst", new Pair("fmodified_time", "isc_sf_proc_inst"));
		logTables.put("T_ISCB_DATA_TS_LOG", new Pair("ftime", "isc_data_ts_log"));
		logTables.put("t_iscb_apic_log", new Pair("fend_time", "isc_apic_log"));
		logTables.put("t_isc_call_api_log", new Pair("fend_time", "isc_call_api_log"));
		logTables.put("t_isc_attach_log", new Pair("fupdated_time", "isc_attachment_log"));
		logTables.put("t_isc_data_copy_execution", new Pair("FMODIFYTIME", "isc_data_copy_execution"));
		logTables.put("t_isc_data_copy_taskstage", new Pair("FMODIFYTIME", "isc_data_copy_taskstage"));
		logTables.put("t_isc_job_inst", new Pair("fmodified_time", "isc_job_inst"));
		logTables.put("t_isc_mq_starter_log", new Pair("freceived_time", "isc_mq_starter_log"));
		logTables.put("t_isc_data_comp_exe_det", new Pair(FCREATETIME, "isc_data_comp_exe_det"));
		// 该表查询、删除走自定义流程
		logTables.put("t_iscb_biz_trace_tree", new Pair(FSTART_TIME, "isc_biz_trace"));
		logTables.put("t_isc_sf_waiting_data", new Pair("fcreated_time", "isc_sf_waiting_data"));
		logTables.put("t_isc_operation_log", new Pair("fcreated_time", "isc_operation_log"));
		logTables.put("t_isc_res_consume_stat", new Pair("frecord_time", "isc_res_consume_stat"));
		logTables.put("t_dbc_table_copy_log", new Pair(FCREATETIME, "dbc_table_copy_log"));
		
		// 删除需要单独处理多语的表
		needDelMultiTable.add("t_isc_data_copy_execution");
		needDelMultiTable.add("t_isc_data_copy_taskstage");
	}

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		isEsEnabled = EsLogUtil.isElasticEnabled();

		logger.info(String.format("执行集成云2.0日志定时自动清理，当前时间：%s", LocalDateTime.now().toString()));
		RequestContextCreator.restoreForMQ(ctx);

		// A keep_days value of 0 or below becomes 1, so at least one day of logs always stays.
		int keepDays = Math.max(D.i(params.get("keep_days")), 1);

		// The exception is only logged, so a failure here does not stop the later cleanup stages.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			int eventCount = EventBindingUtil.removeLog(cn, keepDays, null);

			logger.info(String.format("集成云日志清理完成, %d条事件触发日志", eventCount));
		} catch (Exception e) {
			logger.warn("集成服务云日志清理发生异常", e);
		} finally {
			DbUtil.close(cn, true);
		}

		// 操作日志删除默认清理30天之前的
		innerRemoveOperationLogs();
		// 其他日志清理保留根据配置清理
		innerRemoveLogs(keepDays);

		// t_isc_sf_proc_inst is skipped by innerRemoveLogs and cleaned here with a state filter,
		// so unfinished instances are kept.
		innerRemoveProcInstLogs(keepDays);

		cleanEASEventLog(keepDays);
		// 清理执行跟踪树，默认保留3天
		cleanCustomInfos(3, "isc_biz_trace", "t_iscb_biz_trace_tree", FSTART_TIME);
	}

	private void innerRemoveProcInstLogs(int keepDays) {
		logger.info("开始清理集成云表t_isc_sf_proc_inst日志。");
		long now = System.currentTimeMillis();
		// The L suffix makes the multiplication long, e.g. 7 days gives 604800000 ms before now.
		Timestamp value = new Timestamp(now - keepDays * 86400000L);
		int type = Types.TIMESTAMP;
		try {
			int count;
			Connection cn = TX.getConnection("ISCB", false);
			try {
				count = loopDeleteInstLog(cn, value, type);
			} finally {
				DbUtil.close(cn);
			}
			logger.info("成功清理表t_isc_sf_proc_inst日志" + count + "条;");
		} catch (Throwable e) {
			logger.warn("集成服务云流程实例清理发生异常", e);
		}
	}

	private int loopDeleteInstLog(Connection cn, Timestamp value, int type) {
		List<Object> values = Collections.singletonList((Object)value);
		List<Integer> types = Collections.singletonList(type);

		int sum = 0;
		int delete_size = getDeleteSize();
		while (true) {
			// delete top
			String sql = "SELECT top " + delete_size
					+ " fid FROM t_isc_sf_proc_inst WHERE fstate in ('Failed','Complete','Terminated','Ignored') and fmodified_time < ? ";
			int deleted = deleteTop500(cn, "t_isc_sf_proc_inst", sql, false, values, types);
			sum += deleted;
			// Stops on a short batch, e.g. 250 matching rows with size 100 delete 100, 100, then
			// 50, ending after three passes.
			if (deleted < delete_size) {
				break;
			}
		}
		return sum;
	}

	private int getDeleteSize() {
		int delete_size = D.i(ContextUtil.getTenantProperty("isc_proc_delete_size"));
		// A missing or 0 property gives 100; a negative value such as -5 is raised to 1 on the
		// next line.
		delete_size = delete_size == 0 ? 100 : delete_size;
		delete_size = Math.max(delete_size, 1);
		return delete_size;
	}

	private void cleanCustomInfos(int keepDays, String entityName, String tableName, String timeField) {
		long now = System.currentTimeMillis();
		Timestamp value = new Timestamp(now - keepDays * 86400000L);
		int type = Types.TIMESTAMP;
		try {
			// Uses the caller's fixed retention, not keep_days, and looks up whether the "_l"
			// table must also be cleaned.
			int count = deleteLog(value, type, tableName, timeField, needDelMultiTable.contains(tableName));
			logger.info("成功清理集成服务云表 " + tableName + " 数据" + count + "条;");
		} catch (Exception e) {
			logger.warn("集成服务云日志信息清理发生异常", e);
		}
	}

	private void innerRemoveOperationLogs() {
		// 清理30天前的操作日志
		long now = System.currentTimeMillis();
		// Operation logs always keep 30 days, whatever keep_days says.
		Timestamp value = new Timestamp(now - 30 * 86400000L);
		int type = Types.TIMESTAMP;
		try {
			String table = "t_isc_operation_log";
			int count = deleteLog(value, type, table, FCREATED_TIME, needDelMultiTable.contains(table));
			logger.info("成功清理表" + table + "日志" + count + "条;");
		} catch (Exception e) {
			logger.warn("集成服务云操作日志清理发生异常", e);
		}
	}

	private void innerRemoveLogs(int keepDays) {

		// With ES enabled the DB retention comes from ES settings, since deleteTop500 copies rows
		// to ES before removing them.
		keepDays = isEsEnabled ? EsLogUtil.getDbLogMaxExistedDays() : keepDays;
		long now = System.currentTimeMillis();
		Timestamp value = new Timestamp(now - keepDays * 86400000L);
		int type = Types.TIMESTAMP;

		try {
			for (Map.Entry<String, Pair<String, String>> entry : logTables.entrySet()) {
				String table = entry.getKey();
				// These three tables are cleaned by their own methods with different cutoffs or
				// filters.
				if ("t_isc_operation_log".equals(table) || "t_iscb_biz_trace_tree".equals(table) || "t_isc_sf_proc_inst".equals(table)) {
					continue;
				}
				String field = entry.getValue().getA();

				logger.info("开始清理表" + table + "--" + keepDays + "天前的日志");
				// An exception here leaves the loop, so later tables in the map are not cleaned in
				// this run.
				int count = deleteLog(value, type, table, field, needDelMultiTable.contains(table));
				logger.info("成功清理表" + table + "日志" + count + "条;");
			}

			logger.info("集成服务云日志清理完成.");

			// Clears the recorded cleanup error after a full pass; the catch below records one
			// under the same key.
			IscExceptionLog.delete("CLEAR_LOG_EX", 1L);
		} catch (Exception e) {
			logger.warn("集成服务云日志清理发生异常", e);
			IscExceptionLog.save("CLEAR_LOG_EX", 1L, e);
		}

	}

	private void cleanEASEventLog(int keepDays) {
		QFilter filter = new QFilter("database_type", "=", "eas").and(new QFilter("state", "=", "S"));
		// Only EAS links in state "S" are processed, loaded newest-modified first.
		DynamicObject[] objects = BusinessDataServiceHelper.load("isc_database_link", "id,number", new QFilter[] { filter }, "modifytime desc");
		Map<String, Object> params = new HashMap<>(4);
		params.put("keep_days", keepDays);
		
		for (DynamicObject row : objects) {
			// The push is paired with the pop in finally, so it is undone even when the connection
			// or removal fails.
			ConnectionManager.pushResLicense(true);
			try {
				Long id = row.getLong("id");
				ConnectionWrapper cn = ConnectionManager.getConnection(id);
				// The params map is shared across links; isc_hub is overwritten for each link
				// while keep_days stays the same.
				params.put("isc_hub", ConnectorUtil.getIscHub(row));
				int count = cn.getFactory().removeLogs(cn, params);
				logger.info("清除EAS连接（" + row.getString("number") + "）的触发日志" + count + "行.");
			} catch (Exception e) {
				logger.warn("EAS连接（" + row.getString("number") + "）日志清理失败", e);
			} finally {
				ConnectionManager.popResLicense();
			}
		}
	}

	/**
	 * @param value 日志删除条件值
	 * @param type  值类型
	 */
	private int deleteLog(Object value, int type, String tableName, String indexField, boolean containMultiLang) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return loopDeleteLog(cn, tableName, indexField, containMultiLang, value, type);
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Runs deleteTop500 until a batch deletes fewer than DELETE_BATCH_SIZE rows, and returns the
	 * total number of main-table rows deleted.
	 */
	private int loopDeleteLog(Connection cn, String tableName, String indexField, boolean containMultiLang, Object value, int type) {
		List<Object> values = Collections.singletonList((Object)value);
		List<Integer> types = Collections.singletonList(type);

		int sum = 0;
		while (true) {
			// delete top
			String sql = "SELECT top " + DELETE_BATCH_SIZE + " fid FROM " + tableName + " WHERE " + indexField + " < ? ";
			int deleted = deleteTop500(cn, tableName, sql, containMultiLang, values, types);
			sum += deleted;
			if (deleted < DELETE_BATCH_SIZE) {
				break;
			}
		}
		return sum;
	}

	/**
	 * Reads one batch of fid values from sql, deletes the matching child and main rows, commits,
	 * and returns the main-table delete count, or 0 when the query finds no rows.
	 */
	private int deleteTop500(Connection cn, String tableName, String sql, boolean containMultiLang, List<Object> values, List<Integer> types) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);
		try {
			List<Object> ids = new ArrayList<Object>(500);
			List<Integer> idTypes = new ArrayList<Integer>(500);
			// generateWhereSql fills ids and idTypes in step, so each "?" in the clause matches
			// one id and its type by position.
			StringBuilder whereSql = generateWhereSql(idTypes, reader, ids);
			if (ids.isEmpty()) {
				return 0;
			}
			if (isEsEnabled) {
				// Rows are copied to ES under the table's entity name before they are deleted.
				EsLogUtil.migrateDynamicObjToEs(logTables.get(tableName).getB(), ids);
			}
			// 处理多语表
			String removeSql = null;
			// Child and multilingual rows go before the main rows, all keyed by the same fid list.
			if (containMultiLang) {
				removeSql = generateRemoveSql(tableName + "_l", whereSql);
				DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
			}
			
			if (T_ISC_DATA_COPY_EXECUTION.equals(tableName)) {
				// 清理任务执行参数表
				removeSql = generateRemoveSql(T_ISC_DC_EXECUTION_PARAMS, whereSql);
				DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
			}
			
			if (T_DBC_TABLE_COPY_LOG.equals(tableName)) {
				// 清理表复制日志明细表
				removeSql = generateRemoveSql(T_DBC_TC_LOG_ITEMS, whereSql);
				DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
			}

			removeSql = generateRemoveSql(tableName, whereSql);

			// Only the main table's count is returned, so child-row deletions do not count toward
			// ending the loop.
			int count = DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
			// One commit covers every delete in this batch when the connection is not in
			// auto-commit mode.
			commit(cn);
			return count;
		} finally {
			DbUtil.close(reader);
		}
	}

	/**
	 * Commits only when auto-commit is off; a SQLException is wrapped as a commit-failure error.
	 */
	private void commit(Connection cn) {
		try {
			if (cn != null && !cn.getAutoCommit()) {
				cn.commit();
			}
		} catch (SQLException e) {
			throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
		}
	}

	private String generateRemoveSql(String tableName, final StringBuilder whereSql) {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(tableName).append(whereSql);
		return sql.toString();
	}

	/**
	 * For three rows this builds " WHERE fid in(?,?,?)" and adds three BIGINT types; with no rows
	 * the clause is empty, but deleteTop500 returns before using it.
	 */
	private StringBuilder generateWhereSql(List<Integer> types, ObjectReader<DataRow> reader, List<Object> ids) {
		StringBuilder where = new StringBuilder(" WHERE fid in(");
		for (DataRow row = reader.read(); row != null; row = reader.read()) {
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
	
	/**
	 * Empties the shared static map, so later innerRemoveLogs passes have no tables to iterate.
	 */
	static void cleanTables() {
		logTables.clear();
	}
}
