/*
 * Deletes server instance records that are offline and were last modified more than seven days
 * ago, then reschedules itself. Each run computes one cutoff and issues a single DELETE on its own
 * connection. Any failure is logged as a warning, and the task always resubmits itself to
 * ScheduleManager, so the cycle continues after errors.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 清理离线超过7天的集成云服务实例记录
 */
public class JobServerCleaner implements DaemonTask {
    private static final Log logger = LogFactory.getLog(JobServerCleaner.class);
    /**
     * 24 × 3600 = 86 400, the delay passed to ScheduleManager.submit between runs.
     */
    private static final int INTERVAL = 24 * 3600;
    /**
     * 7 × 24 × 3600 × 1000 = 604 800 000 ms, seven days.
     */
    private static final long KEEP_MILLIS = 7L * 24 * 3600 * 1000;
    /**
     * Random id for this instance, returned by getId.
     */
    private final String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        try {
            // Rows qualify when flast_modified_time is earlier than now minus seven days; only
            // rows with fis_online='0' are removed.
            Timestamp deadline = new Timestamp(System.currentTimeMillis() - KEEP_MILLIS);
            Connection cn = TX.getConnection("ISCB", false);
            try {
                DbUtil.executeUpdate(cn, "DELETE FROM T_ISCB_SERVER_INSTANCE WHERE fis_online='0' AND flast_modified_time<?",
                        Collections.singletonList(deadline), Collections.singletonList(Types.TIMESTAMP));
            } finally {
                DbUtil.close(cn, true);
            }
        } catch (Throwable e) {
            logger.warn("isc_job_server_cleaner_failed", e);
        } finally {
            // Runs in finally, so a failed delete still schedules the next run.
            ScheduleManager.submit(this, INTERVAL);
        }
    }
}
