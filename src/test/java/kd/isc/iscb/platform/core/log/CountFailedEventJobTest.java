/*
 * Checks that an event saved to the event queue and then marked failed raises the self
 * connection's one-day failure total by exactly one. The test first runs the counting job to get a
 * baseline. It then saves an event, sets its state to 'F', runs the job again and compares the two
 * totals. total reads the stored count and run drives the job through the job engine until it
 * completes.
 */
package kd.isc.iscb.platform.core.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.RemoteDb;
import kd.isc.iscb.platform.core.connector.self.EventUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 事件队列（T_ISCB_CON_EVT_QUE）里保存的事件，推送失败后计入本系统连接最近一天的失败数。
 */
public class CountFailedEventJobTest extends HostTestBase {

    /**
     * Returns ftotal from the row for this link whose fdays_before is 1, which is the last-day
     * figure. The connection is closed in finally even if the query throws.
     */
    static int total(long linkId) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            return D.i(DbUtil.executeScalar(cn, "SELECT ftotal FROM T_ISCB_EVT_FAIL_TOTAL WHERE fdblink = ? AND fdays_before = 1",
                    Arrays.<Object> asList(linkId), Arrays.asList(Types.BIGINT)));
        } finally {
            DbUtil.close(cn);
        }
    }

    @Test
    public void failedQueuedEventIsCounted() throws Exception {
        DynamicObject self = RemoteDb.link("self", null, 0, null, null, null);
        // The baseline must come from a fresh run of the job, so that the later comparison sees
        // only the effect of the event saved below.
        run();
        int before = total(self.getLong("id"));

        Connection cn = TX.getConnection("ISCB", false);
        try {
            // The event is bound to the self connection and a DataCopyTrigger, which makes it
            // count toward that link's total.
            String id = EventBindingUtil.saveEventArgs(cn, "isc_user_defined_event", "save", "1", EventUtil.SELF,
                    "DataCopyTrigger", 1L, "{}", null);
            // 推送失败
            DbUtil.executeUpdate(cn, "UPDATE T_ISCB_CON_EVT_QUE SET fstate = 'F' WHERE fid = ?", Arrays.<Object> asList(id),
                    Arrays.asList(Types.VARCHAR));
        } finally {
            DbUtil.close(cn, true);
        }
        run();
        // For example, a baseline of 4 must become 5 after the one failed event.
        assertEquals(before + 1, total(self.getLong("id")));
    }

    /** 后台任务引擎执行统计任务（集成云启动时计划的同一任务） */
    static void run() throws Exception {
        // The job runs on the job engine rather than being called directly, so the test covers the
        // same path as a scheduled run.
        long job = JobEngine.submit(new CountFailedEventJob("t5 count failed events", "t5"));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(job), CheckHealthJobTest.remark(job));
    }
}
