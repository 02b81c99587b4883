/*
 * timerFlow builds a TIMER-mode flow whose TimerStarter window runs from a day before now to a day
 * after, so the cron is active while the test runs. The test releases the flow and expects a job
 * owned by the define id. It then waits for at least one completed instance of the released flow.
 * Finally it toggles disable and enable through ServiceFlowReleaser, checking the owned jobs after
 * each call.
 */
package kd.isc.iscb.platform.core.startjob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 计时器启动的服务流程——发布后按 cron 由 FlowCronJob 启动；停用后不再有计划任务，再启用后恢复。
 */
public class FlowCronJobTest extends HostTestBase {

    public static SfFixture timerFlow(String cron) {
        // Start and end times are passed to the node as formatted strings.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SfFixture sf = new SfFixture();
        sf.initMode = "TIMER";
        sf.node("start", "TimerStarter", "cron_expr", cron, "interval", "0",
                "start_time", f.format(new Date(System.currentTimeMillis() - 86400000L)),
                "end_time", f.format(new Date(System.currentTimeMillis() + 86400000L)));
        sf.node("end", "End");
        sf.link("start", "end", null);
        return sf;
    }

    /** 每秒一次的计划任务可能在等待结束与停用之间再次开始：停用被拒绝时等它结束再停用 */
    static boolean disableWhenIdle(long id) throws InterruptedException {
        // Each attempt first waits for running owned jobs to finish. After 21 rejected attempts
        // the last rejection is rethrown.
        for (int i = 0; ; i++) {
            // Busy-waits in 20 ms steps, keeping the gap before disableDefine short.
            while (JobEngine.existsRunningJobWithOwnerId(id)) {
                Thread.sleep(20);
            }
            try {
                return ServiceFlowReleaser.disableDefine(id);
            } catch (IscBizException e) {
                if (i >= 20) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void releasedTimerFlowRunsByCronUntilDisabledAndAgainWhenEnabled() throws Exception {
        SfFixture sf = timerFlow("* * * * * ?");
        long id = sf.save();
        ServiceFlowHelper.release(sf.number);
        long released = ServiceFlowParser.findReleasedFlowId(id);
        assertTrue(JobEngine.existsJobWithOwnerId(id));
        long n = 0;
        // Up to 100 polls at 100 ms, stopping at the first completed instance.
        for (int i = 0; i < 100 && n == 0; i++) {
            Thread.sleep(100);
            n = SfFixture.count(released, "Complete");
        }
        assertTrue(n > 0);

        assertTrue(disableWhenIdle(id));
        assertTrue(JobEngine.getJobsWithOwnerId(id).isEmpty());
        assertTrue(ServiceFlowReleaser.enableDefine(id));
        assertTrue(JobEngine.existsJobWithOwnerId(id));
        // Disabled again so no per-second job keeps running after the test.
        disableWhenIdle(id);
        // An id with no flow behind it yields false rather than an exception.
        assertFalse(ServiceFlowReleaser.enableDefine(-1L));
    }
}
