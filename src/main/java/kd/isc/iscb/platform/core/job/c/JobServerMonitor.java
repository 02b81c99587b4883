/*
 * Finds server instances whose last-modified timestamp has gone stale, frees the mutex instances
 * they hold, and marks them offline. run calls markOfflineServers. Only when at least one server
 * was marked offline does it ask JobMutexLoader to refresh, so the freed mutexes can be taken
 * again. Failures are logged, and the task resubmits itself after every run.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 监控集成云服务实例：心跳超时的实例置为离线，并释放它占用的全局互斥锁实例，通知各节点重新分配
 */
public class JobServerMonitor implements DaemonTask {
    private static final Log logger = LogFactory.getLog(JobServerMonitor.class);
    private static final int INTERVAL = 600;
    private final String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        try {
            if (markOfflineServers() > 0) {
                JobMutexLoader.refreshAll();
            }
        } catch (Throwable e) {
            logger.warn("isc_job_server_monitor_failed", e);
        } finally {
            ScheduleManager.submit(this, INTERVAL);
        }
    }

    private int markOfflineServers() {
        // The cutoff is REFRESH_INTERVAL × 2500 ms before now; a REFRESH_INTERVAL of 60 gives 150
        // 000 ms, 150 seconds. Both statements use this same cutoff.
        Timestamp deadline = new Timestamp(System.currentTimeMillis() - JobServerState.REFRESH_INTERVAL * 2500L);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // This must run before the offline update. Its subquery selects servers still flagged
            // fis_online='1'; once they are flipped to '0' it would match nothing, and their
            // mutexes would stay held.
            DbUtil.executeUpdate(cn,
                    "UPDATE t_isc_job_mutex_instance SET finstance=' ', fip=' ', flast_modified_time=null, foccupied_time=null "
                            + "WHERE finstance IN (SELECT finstance_id FROM T_ISCB_SERVER_INSTANCE WHERE fis_online='1' AND flast_modified_time<?)",
                    Collections.singletonList(deadline), Collections.singletonList(Types.TIMESTAMP));
            // Returns how many servers were flagged offline; run uses this count to decide on a
            // refresh.
            return DbUtil.executeUpdate(cn, "UPDATE T_ISCB_SERVER_INSTANCE SET fis_online='0' WHERE fis_online='1' AND flast_modified_time<?",
                    Arrays.asList(deadline), Arrays.asList(Types.TIMESTAMP));
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
