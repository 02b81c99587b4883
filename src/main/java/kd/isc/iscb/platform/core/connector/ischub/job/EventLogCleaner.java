/*
 * A self-rescheduling daily task, one per data center, that deletes event logs older than seven
 * days that are no longer waiting. Non-master nodes skip the work and retry in ten minutes. On the
 * master, rescheduling sits in finally, so a failed delete never stops the daily cycle.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import java.sql.Timestamp;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;

/**
 * 定期清理已执行的Hub事件日志（保留 7 天），每天一次，只在主节点执行
 */
public class EventLogCleaner implements Task {

    private static final Log logger = LogFactory.getLog(EventLogCleaner.class);
    private static final int KEEP_DAYS = 7;
    private static final int INTERVAL = 24 * 3600;

    private final String id;

    public EventLogCleaner(String accountId) {
        // The id embeds the account, so each data center schedules its own cleaner.
        this.id = "HUB_EVT_LOG_CLEANER:" + accountId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        if (!JobEngine.isMaster()) {
            ScheduleManager.submit(this, 600);
            return;
        }
        try {
            // The 24L literal widens the product to long, so the seven-day span in milliseconds is
            // computed without int overflow.
            Timestamp before = new Timestamp(System.currentTimeMillis() - KEEP_DAYS * 24L * 3600 * 1000);
            QFilter filter = new QFilter("create_time", "<", before)
                    .and(new QFilter("state", "!=", IscEventLog.STATE_WAITING));
            int count = DeleteServiceHelper.delete(IscEventLog.ENTITY, new QFilter[]{filter});
            logger.info("isc_event_log: 已清理Hub事件日志 " + count + " 条。");
        } catch (Throwable e) {
            logger.warn("EventLogCleaner failed.", e);
        } finally {
            ScheduleManager.submit(this, INTERVAL);
        }
    }
}
