/*
 * Releases a timer flow and runs the timer starter task against the released flow id twice. The
 * first run happens while a hand-made instance is Running, so it should only record an Ignored
 * instance. The second run happens after that instance is marked Complete, so it should start a
 * flow that completes. The definition is disabled at the end.
 */
package kd.isc.iscb.platform.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.platform.core.startjob.FlowCronJobTest;

/**
 * 宿主调度任务 SFTimerStarterTask 启动已发布的计时器流程；已有未结束实例时只记录“已忽略”实例。
 */
public class SFTimerStarterTaskTest extends HostTestBase {

    @Test
    public void startsFlowOrIgnoresWhenInstanceUnfinished() throws Exception {
        SfFixture sf = FlowCronJobTest.timerFlow("0 0 0 * * ?");
        long id = sf.save();
        ServiceFlowHelper.release(sf.number);
        long released = ServiceFlowParser.findReleasedFlowId(id);

        // A hand-saved instance in state Running on the released flow acts as the unfinished run
        // that makes the first task call record Ignored.
        DynamicObject running = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
        running.set("number", "R" + released);
        running.set("flow", released);
        running.set("state", "Running");
        SaveServiceHelper.save(new DynamicObject[] { running });
        // The task is keyed by the released flow id, passed as a string under flowid, not by the
        // saved definition id.
        new SFTimerStarterTask().execute(RequestContext.get(), Collections.<String, Object> singletonMap("flowid", String.valueOf(released)));
        assertEquals(1, SfFixture.count(released, "Ignored"));

        // With the blocker marked Complete, the next call starts a run. A Complete count of 2 then
        // means the hand-made instance plus the new run.
        running.set("state", "Complete");
        SaveServiceHelper.save(new DynamicObject[] { running });
        new SFTimerStarterTask().execute(RequestContext.get(), Collections.<String, Object> singletonMap("flowid", String.valueOf(released)));
        long n = 0;
        // The started run finishes asynchronously, so the count is polled every 100 ms for at most
        // 100 rounds (about 10 seconds), stopping as soon as it reaches 2.
        for (int i = 0; i < 100 && n < 2; i++) {
            Thread.sleep(100);
            n = SfFixture.count(released, "Complete");
        }
        assertEquals(2, n);
        assertTrue(SfFixture.count(released, "Ignored") == 1);
        // The definition is disabled so the released timer flow does not stay active after the
        // test.
        ServiceFlowReleaser.disableDefine(id);
    }
}
