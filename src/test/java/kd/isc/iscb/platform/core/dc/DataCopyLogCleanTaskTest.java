/*
 * Checks DataCopyLogCleanTask against rows inserted straight into the log tables with back-dated
 * timestamps. insert() writes a row aged a given number of days, and exists() looks a row up by
 * id. The first test runs with Elasticsearch off and keep_days 5. The second turns Elasticsearch
 * on through a system property and an app parameter, restores both in finally, and checks that a
 * deleted row can be found and reverted from the archive.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;

/**
 * 日志定时清理（宿主调度）：保留天数以前的日志删除；流程实例只删已结束的；ES 关闭时按保留天数清理数据库。
 */
public class DataCopyLogCleanTaskTest extends HostTestBase {

    /**
     * Milliseconds in one day.
     */
    static final long DAY = 86400000L;

    static long insert(String table, String timeColumn, long ageDays, String state) {
        long id = DB.genLongId(table);
        // The time column differs by table. The timestamp is now minus ageDays days, so ageDays 10
        // gives a row ten days old.
        DB.execute(DBRoute.of("ISCB"), "INSERT INTO " + table + " (fid, fstate, " + timeColumn + ") VALUES (?,?,?)",
                new Object[] {id, state, new Timestamp(System.currentTimeMillis() - ageDays * DAY)});
        return id;
    }

    static boolean exists(String table, long id) {
        // An empty result means the row has been deleted.
        return !CheckHealthJobTest.column("SELECT fid FROM " + table + " WHERE fid = ?", id).isEmpty();
    }

    @Test
    public void removesLogsOlderThanKeepDays() {
        // The keep_days rule applies only while ES is off.
        assertFalse(EsLogUtil.isElasticEnabled());
        long oldLog = insert("t_isc_data_copy_exec_log", "fcreated_time", 10, "S");
        long newLog = insert("t_isc_data_copy_exec_log", "fcreated_time", 1, "S");
        long oldApi = insert("t_iscb_apic_log", "fend_time", 10, "F");
        long oldDone = insert("t_isc_sf_proc_inst", "fmodified_time", 10, "Complete");
        long oldWaiting = insert("t_isc_sf_proc_inst", "fmodified_time", 10, "Waiting");

        // keep_days is passed as a string; 5 days falls between the 10-day and 1-day rows.
        new DataCopyLogCleanTask().execute(RequestContext.get(), Collections.<String, Object> singletonMap("keep_days", "5"));

        // Expected in order: the old log is deleted, the 1-day log is kept, the old API log is
        // deleted, the completed instance is deleted, and the waiting instance is kept despite its
        // age.
        assertEquals(Arrays.asList(false, true, false, false, true), Arrays.asList(
                exists("t_isc_data_copy_exec_log", oldLog), exists("t_isc_data_copy_exec_log", newLog),
                exists("t_iscb_apic_log", oldApi), exists("t_isc_sf_proc_inst", oldDone), exists("t_isc_sf_proc_inst", oldWaiting)));
    }

    @Test
    public void withElasticsearchOnLogsAreArchivedBeforeDelete() {
        // Both switches are set before isElasticEnabled is checked.
        System.setProperty("ISC_ES_ENABLED", "true");
        AppParameterServiceHelper.putAppParameter("enable_isc_es", "true");
        try {
            assertTrue(EsLogUtil.isElasticEnabled());
            // ES 打开时数据库日志最多保留7天，不看 keep_days
            long old = insert("t_isc_data_copy_exec_log", "fcreated_time", 8, "S");
            // 8 and 6 days fall either side of the 7-day cap; keep_days 30 alone would keep both
            // rows.
            long kept = insert("t_isc_data_copy_exec_log", "fcreated_time", 6, "S");
            new DataCopyLogCleanTask().execute(RequestContext.get(), Collections.<String, Object> singletonMap("keep_days", "30"));
            assertEquals(Arrays.asList(false, true),
                    Arrays.asList(exists("t_isc_data_copy_exec_log", old), exists("t_isc_data_copy_exec_log", kept)));

            // The deleted row's id still resolves in the archive, together with its bill type.
            DynamicObject archived = EsLogUtil.queryIDAndType(old);
            assertEquals("isc_data_copy_exec_log", archived.getString("billtype"));
            DynamicObject back = EsLogUtil.revertObj("isc_data_copy_exec_log", old);
            // Reverting gives back the original field values, here state S.
            assertEquals("S", back.getString("state"));
        } finally {
            // Cleared so that later tests run with ES off.
            AppParameterServiceHelper.removeAppParameter("enable_isc_es");
            System.clearProperty("ISC_ES_ENABLED");
        }
    }
}
