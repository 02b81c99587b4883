/*
 * Releases a trivial start-to-end flow and enables a per-second cron for it through CronJobUtil,
 * expiring 3.5 s ahead. It finds the single job owned by the flow id and polls that job until it
 * reaches COMPLETE or FAILED. The count of completed instances of the released flow must fall
 * within a range and stay unchanged after expiry. The second test checks the two rejections enable
 * raises before any job exists.
 */
package kd.isc.iscb.platform.core.startjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.SfFixture;

/**
 * 定时任务：按 cron 计划的后台任务每次执行后延迟到下次时间重新执行，到过期时间后结束；无效的计划被拒绝。
 */
public class CronJobUtilTest extends HostTestBase {

    @Test
    public void cronJobReschedulesUntilExpired() throws Exception {
        SfFixture f = new SfFixture();
        f.node("start", "ManualStarter");
        f.node("end", "End");
        f.link("start", "end", null);
        long id = f.save();
        ServiceFlowHelper.release(f.number);
        // Instances are counted against the released flow id, while the cron job is owned by the
        // saved define id.
        long released = ServiceFlowParser.findReleasedFlowId(id);

        CronJobUtil.enable(Const.ISC_SERVICE_FLOW, "* * * * * ?", null,
                new Timestamp(System.currentTimeMillis() + 3500), id, "t1 cron", 1L);
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
        assertEquals(1, jobs.size());
        long jobId = jobs.get(0).getId();

        JobState s = null;
        // Polls up to 100 times at 100 ms; the job is expected to end on its own once the expiry
        // time passes.
        for (int i = 0; i < 100 && s != JobState.COMPLETE && s != JobState.FAILED; i++) {
            Thread.sleep(100);
            s = JobEngine.getProgress(jobId, false).getState();
        }
        assertEquals(JobState.COMPLETE, s);
        long runs = SfFixture.count(released, "Complete");
        // 每个整秒一次（计划时间在500毫秒内的任务提交时即执行，可能多一次），过期后不再执行
        assertTrue(runs >= 3 && runs <= 5, "runs=" + runs);
        // 1.5 s is longer than one cron period, so any run after expiry would change the count.
        Thread.sleep(1500);
        assertEquals(runs, SfFixture.count(released, "Complete"));
    }

    @Test
    public void invalidSchedulesAreRefused() {
        Timestamp past = new Timestamp(System.currentTimeMillis() - 1000);
        // An expiry time already in the past is rejected.
        assertThrows(KDBizException.class,
                () -> CronJobUtil.enable(Const.ISC_SERVICE_FLOW, "* * * * * ?", null, past, 1L, "t", 1L));
        // An unknown type is rejected, even with a null expiry.
        assertThrows(UnsupportedOperationException.class,
                () -> CronJobUtil.enable("isc_unknown", "* * * * * ?", null, null, 1L, "t", 1L));
    }
}
