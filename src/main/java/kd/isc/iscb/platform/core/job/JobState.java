/*
 * Enumerates job states and performs every state change as one conditional SQL statement on the
 * job instance table. A transition succeeds only from the expected state, and the affected row
 * count tells callers whether they won. Each update opens a non-readonly connection on the ISCB
 * route and each read a read-only one, closed in finally. JDBC parameter types come from the Java
 * values: Long maps to BIGINT, Timestamp to TIMESTAMP, and everything else to VARCHAR.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 后台任务的状态，以及任务实例表（t_isc_job_inst）上的状态迁移：
 * CREATED（计划中）→ READY（等待执行）→ RUNNING → COMPLETE / FAILED / TERMINATED
 */
public enum JobState implements Const {
	/**
	 * Each constant name is stored verbatim in the fstate column that the SQL below tests.
	 */
	CREATED, READY, RUNNING, COMPLETE, FAILED, TERMINATED;

	/** 是否处于排队等待中 */
	public boolean isWaiting() {
		return this == CREATED || this == READY;
	}

	/** 撤销尚未开始的任务，返回false表示任务已开始（或已结束） */
	static boolean tryCancel(long jobId) {
		// Only CREATED or READY rows are cancelled; a RUNNING row is left unchanged and the call
		// returns false.
		return update("UPDATE t_isc_job_inst SET fstate='TERMINATED', fmodified_time=? WHERE fid=? AND fstate IN ('CREATED','READY')",
				now(), jobId) > 0;
	}

	/**
	 * 计划中的任务转为就绪；immediately为true时不论计划时间是否已到。
	 */
	static boolean setReady(long jobId, boolean immediately) {
		String sql = "UPDATE t_isc_job_inst SET fstate='READY', fmodified_time=? WHERE fid=? AND fstate='CREATED'";
		// Immediate mode skips the time check. Otherwise the scheduled time must not be later than
		// now, so a job due in 30 seconds returns false and stays CREATED.
		if (immediately) {
			return update(sql, now(), jobId) > 0;
		}
		Timestamp now = now();
		return update(sql + " AND fscheduled_time<=?", now, jobId, now) > 0;
	}

	/** 把计划时间已到的任务全部转为就绪 */
	static int setDueJobsReady() {
		Timestamp now = now();
		// Readies every due job in one statement and returns how many rows changed.
		return update("UPDATE t_isc_job_inst SET fstate='READY', fmodified_time=? WHERE fstate='CREATED' AND fscheduled_time<=?", now, now);
	}

	/** 就绪的任务开始执行；返回false表示已被撤销或已被其他线程（节点）取走 */
	static boolean setRunning(long jobId, String host) {
		Timestamp now = now();
		// The READY condition makes this the claim: if two servers race on one row, only one
		// update matches. The host is limited to 75 through StringUtil.trim.
		return update("UPDATE t_isc_job_inst SET fstate='RUNNING', fstarted_time=?, fmodified_time=?, fhost=? WHERE fid=? AND fstate='READY'",
				now, now, StringUtil.trim(host, 75), jobId) > 0;
	}

	static void setComplete(long jobId, Job job) {
		// A null summary is stored as OK. There is no state condition, so this overwrites whatever
		// state the row holds.
		String summary = job.getJobSummary();
		update("UPDATE t_isc_job_inst SET fstate='COMPLETE', fremark=?, fmodified_time=? WHERE fid=?",
				StringUtil.trim(summary == null ? "OK" : summary, 255), now(), jobId);
	}

	static void setFailed(long jobId, Throwable e) {
		// The cascaded message goes to fremark with limit 255, and the full throwable text goes to
		// fremark_tag.
		String message = StringUtil.getCascadeMessage(e);
		update("UPDATE t_isc_job_inst SET fstate='FAILED', fremark=?, fremark_tag=?, fmodified_time=? WHERE fid=?",
				StringUtil.trim(message, 255), StringUtil.toString(e), now(), jobId);
	}

	static void setTerminated(long jobId, String remark) {
		update("UPDATE t_isc_job_inst SET fstate='TERMINATED', fremark=?, fmodified_time=? WHERE fid=?",
				StringUtil.trim(remark, 255), now(), jobId);
	}

	/** 任务延迟后重新计划：状态置回计划中，并保存任务最新的参数 */
	static void resetReady(long jobId, Job job, int seconds) {
		// Seconds are multiplied by 1000L, so the product is computed in long and large delays do
		// not overflow int.
		resetReady(jobId, job, new Timestamp(System.currentTimeMillis() + seconds * 1000L));
	}

	/** 任务重新计划到指定时间 */
	static void resetReady(long jobId, Job job, Timestamp scheduled) {
		String param = job.getParam();
		// A parameter of up to 127 characters goes to fparam with a null tag. A longer one is
		// stored whole in fparam_tag, with a copy trimmed to limit 80 in fparam; for example, a
		// 200-character parameter fills both columns.
		String tag = param.length() <= 127 ? null : param;
		param = param.length() <= 127 ? param : StringUtil.trim(param, 80);
		// Sets the row back to CREATED whatever its current state, so a later scan or reschedule
		// readies it again at the new time.
		update("UPDATE t_isc_job_inst SET fstate='CREATED', fscheduled_time=?, fparam=?, fparam_tag=?, fmodified_time=? WHERE fid=?",
				scheduled, param, tag, now(), jobId);
	}

	/** 失败的任务重新就绪 */
	static boolean resetFailedJob(long jobId) {
		// Works only from FAILED and clears the remark to a single space. On success, the loader
		// is asked to scan now so the job runs without waiting for the next scan.
		boolean ready = update("UPDATE t_isc_job_inst SET fstate='READY', fremark=' ', fmodified_time=? WHERE fid=? AND fstate='FAILED'",
				now(), jobId) > 0;
		if (ready) {
			JobLoader.notify(System.currentTimeMillis());
		}
		return ready;
	}

	static void delete(long jobId) {
		update("DELETE FROM t_isc_job_inst WHERE fid=?", jobId);
	}

	static void saveRemark(long jobId, String remark) {
		// Only RUNNING rows take progress remarks, so a late write after completion cannot replace
		// the final summary or error.
		update("UPDATE t_isc_job_inst SET fremark=?, fmodified_time=? WHERE fid=? AND fstate='RUNNING'",
				StringUtil.trim(remark, 255), now(), jobId);
	}

	static void saveStackTrace(long jobId, String stackTrace) {
		// Stack traces reuse fremark_tag, the same column that setFailed fills with the exception
		// text.
		update("UPDATE t_isc_job_inst SET fremark_tag=? WHERE fid=?", stackTrace, jobId);
	}

	static String loadStackTrace(long jobId) {
		Map<String, Object> row = load(jobId);
		return row == null ? null : D.s(row.get("fremark_tag"));
	}

	static Map<String, Object> load(long jobId) {
		return queryRow("SELECT fid, ftype, fstate, ftitle, fparam, fparam_tag, fremark, fremark_tag, fstarted_time, fscheduled_time, fjob_owner"
				+ " FROM t_isc_job_inst WHERE fid=?", jobId);
	}

	static List<DataRow> loadReadyJobs() {
		// Oldest scheduled first, with id breaking ties, so restoring and submitting follow
		// schedule order.
		return query("SELECT fid, ftype, ftitle, fparam, fparam_tag FROM t_isc_job_inst WHERE fstate='READY' ORDER BY fscheduled_time, fid");
	}

	/** 最早的计划时间（计划中的任务），没有时返回0 */
	static long nextScheduledTime() {
		Connection cn = TX.getConnection(ROUTE, true);
		try {
			return D.l(D.t(DbUtil.executeScalar(cn, "SELECT min(fscheduled_time) FROM t_isc_job_inst WHERE fstate='CREATED'")));
		} finally {
			DbUtil.close(cn);
		}
	}

	static void dropJobByOwnerId(long ownerId) {
		// Deletes every job of the owner in any state, running ones included.
		update("DELETE FROM t_isc_job_inst WHERE fjob_owner=?", ownerId);
	}

	static boolean dropNoRunningJobByOwnerId(long ownerId) {
		// Deletes only waiting jobs and returns true when at least one row was removed.
		return update("DELETE FROM t_isc_job_inst WHERE fjob_owner=? AND fstate IN ('CREATED','READY')", ownerId) > 0;
	}

	static boolean existsJobWithOwnerId(long ownerId) {
		return !query("SELECT fid FROM t_isc_job_inst WHERE fjob_owner=? AND fstate IN ('CREATED','READY','RUNNING')", ownerId).isEmpty();
	}

	static boolean existsRunningJobWithOwnerId(long ownerId) {
		return !query("SELECT fid FROM t_isc_job_inst WHERE fjob_owner=? AND fstate='RUNNING'", ownerId).isEmpty();
	}

	/** 未结束（等待中或执行中）的任务 */
	static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		return toJobInfos(query(JOB_INFO_SQL + " AND fstate IN ('CREATED','READY','RUNNING') ORDER BY fscheduled_time", ownerId));
	}

	static List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
		return toJobInfos(query(JOB_INFO_SQL + " AND fstate='CREATED' ORDER BY fscheduled_time", ownerId));
	}

	static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
		return toJobInfos(query(JOB_INFO_SQL + " ORDER BY fscheduled_time", ownerId));
	}

	/**
	 * Ends with the owner condition, so callers append state filters and ordering.
	 */
	private static final String JOB_INFO_SQL = "SELECT fid FROM t_isc_job_inst WHERE fjob_owner=?";

	private static List<JobInfo> toJobInfos(List<DataRow> rows) {
		List<JobInfo> list = new ArrayList<JobInfo>(rows.size());
		for (DataRow row : rows) {
			list.add(new JobInfo(D.l(row.get("fid"))));
		}
		return list;
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Opens a connection for this call alone and closes it in finally, even when the statement
	 * throws.
	 */
	private static int update(String sql, Object... params) {
		Connection cn = TX.getConnection(ROUTE, false);
		try {
			return DbUtil.executeUpdate(cn, sql, Arrays.asList(params), types(params));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static List<DataRow> query(String sql, Object... params) {
		Connection cn = TX.getConnection(ROUTE, true);
		try {
			return DbUtil.executeList(cn, sql, Arrays.asList(params), types(params));
		} finally {
			DbUtil.close(cn);
		}
	}

	private static DataRow queryRow(String sql, Object... params) {
		List<DataRow> rows = query(sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Example: (Timestamp, Long) gives [TIMESTAMP, BIGINT], while a String or null gives VARCHAR.
	 */
	private static List<Integer> types(Object[] params) {
		if (params.length == 0) {
			return Collections.emptyList();
		}
		List<Integer> types = new ArrayList<Integer>(params.length);
		for (Object p : params) {
			if (p instanceof Long) {
				types.add(Types.BIGINT);
			} else if (p instanceof Timestamp) {
				types.add(Types.TIMESTAMP);
			} else {
				types.add(Types.VARCHAR);
			}
		}
		return types;
	}
}
