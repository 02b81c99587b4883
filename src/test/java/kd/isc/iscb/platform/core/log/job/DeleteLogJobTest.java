/*
 * Exercises the log cleanup and log query jobs against rows inserted into the data copy execution
 * log. Helpers insert a row at a chosen age and state, check whether a row still exists, and build
 * the JSON parameter string both jobs take (log type, time range, all-states flag). Each test
 * submits a job, waits for COMPLETE, then checks the surviving rows, the per-table count the job
 * leaves in the page cache and, for deletion, the newest cleanup record.
 */
package kd.isc.iscb.platform.core.log.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.util.misc.Json;

/**
 * 日志清理与查询任务：按时间范围和状态统计、删除日志，并记下清理记录。
 */
public class DeleteLogJobTest extends HostTestBase {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    /**
     * The created time is set ageMs before now, so callers place rows inside or outside a day
     * range. Returns the generated id so later checks can find the row.
     */
    static long log(long ageMs, String state) {
        long id = DB.genLongId("t_isc_data_copy_exec_log");
        DB.execute(DBRoute.of("ISCB"), "INSERT INTO t_isc_data_copy_exec_log (fid, fstate, fcreated_time) VALUES (?,?,?)",
                new Object[] {id, state, new Timestamp(System.currentTimeMillis() - ageMs)});
        return id;
    }

    static boolean exists(long id) {
        return !CheckHealthJobTest.column("SELECT fid FROM t_isc_data_copy_exec_log WHERE fid = ?", id).isEmpty();
    }

    /** 参数：日志类型 COPYEXECLOG，时间范围为 from..to 天前（to 为空则只有截止时间 from） */
    static String params(long fromDaysAgo, Long toDaysAgo, boolean allStates) {
        long now = System.currentTimeMillis();
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("params", java.util.Collections.singletonMap("execlog", "COPYEXECLOG"));
        // With two bounds, the range runs from fromDaysAgo to toDaysAgo. For example, params(101,
        // 99L, false) brackets a row aged 100 days. With toDaysAgo null, only the cutoff
        // fromDaysAgo is sent.
        p.put("range", toDaysAgo == null ? Arrays.asList(new Timestamp(now - fromDaysAgo * DAY).toString())
                : Arrays.asList(new Timestamp(now - fromDaysAgo * DAY).toString(), new Timestamp(now - toDaysAgo * DAY).toString()));
        p.put("isAllState", allStates);
        return Json.toString(p);
    }

    @Test
    public void deletesSuccessfulLogsInRangeAndRecordsTheCleanup() throws Exception {
        long old = log(100 * DAY, "S");
        long oldFailed = log(100 * DAY, "F");
        long recent = log(0, "S");
        PageCache cache = new PageCache("t6-del-" + System.nanoTime());
        long id = JobEngine.submit(new DeleteLogJob(params(101, 99L, false), "t6 delete logs", cache));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(id), CheckHealthJobTest.remark(id));

        // Only the 100-day successful row is deleted. The failed row of the same age survives
        // because allStates is false, and the recent row lies outside the range.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(exists(old), exists(oldFailed), exists(recent)));
        // The page cache holds the number of rows deleted, keyed by the upper-case table name.
        assertEquals("1", cache.get("T_ISC_DATA_COPY_EXEC_LOG"));
        // Both branches of the UNION ALL read the newest cleanup record, giving its state first
        // and its total count second.
        assertEquals(Arrays.asList("complete", "1"), CheckHealthJobTest.column(
                "SELECT fstate FROM t_iscb_log_cleanup_log WHERE fid = (SELECT max(fid) FROM t_iscb_log_cleanup_log) UNION ALL "
                        + "SELECT CAST(ftotal_count AS varchar) FROM t_iscb_log_cleanup_log WHERE fid = (SELECT max(fid) FROM t_iscb_log_cleanup_log)"));

        // 全部状态、只给截止时间：更早的失败日志也删除
        long older = log(200 * DAY, "F");
        // With a cutoff at 150 days and all states, the 200-day failed row goes. The 100-day
        // failed row is newer than the cutoff and stays.
        long id2 = JobEngine.submit(new DeleteLogJob(params(150, null, true), "t6 delete all states", new PageCache("t6-del2-" + System.nanoTime())));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(id2), CheckHealthJobTest.remark(id2));
        assertEquals(Arrays.asList(false, true), Arrays.asList(exists(older), exists(oldFailed)));
    }

    @Test
    public void queryCountsLogsPerTable() throws Exception {
        // The age varies with nanoTime, so the one-day window on each side targets this run's rows
        // rather than those left by earlier runs.
        long age = 1000 + System.nanoTime() % 20000;
        log(age * DAY, "S");
        log(age * DAY, "S");
        log(age * DAY, "F");
        PageCache cache = new PageCache("t6-query-" + System.nanoTime());
        long id = JobEngine.submit(new QueryLogJob(params(age + 1, age - 1, false), "t6 query logs", cache));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(id), CheckHealthJobTest.remark(id));
        // The two successful rows are counted. The failed row is excluded because allStates is
        // false.
        assertEquals("2", cache.get("T_ISC_DATA_COPY_EXEC_LOG"));
    }
}
