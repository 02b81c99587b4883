/*
 * Builds small service flows with SfFixture, releases them and starts an instance through
 * ServiceFlowHelper, then checks the instance state and its output map. The timer case first
 * checks that the instance is parked in Waiting shortly after start. It then checks that the
 * instance completes only after at least a full second. The sub-flow case saves and releases the
 * child before building the parent, because the parent refers to the child by its saved id as a
 * resource. Parent variable a is passed into child x, and child y is passed back into parent b.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.SfFixture;

/**
 * 流程内等待——时间等待节点到期后继续；子流程结束后唤醒父流程并带回输出（子流程很快结束时也不丢失唤醒）。
 */
public class TimerWaitingApplicationTest extends HostTestBase {

    @Test
    public void timerWaitResumesFlowWhenDue() throws Exception {
        SfFixture f = new SfFixture();
        // b is the variable read back from the instance output map at the end, after the script
        // node sets it.
        f.var("b", "string", false, true, null);
        f.node("start", "ManualStarter");
        // The assertion below requires at least 1000 ms between start and completion, so this wait
        // span bounds how long the test takes.
        f.node("wait", "TimerWaiting", "waiting_schedule", "TimeSpan(0, 0, 1)");
        f.node("after", "Script", "script", "b = 'woke';");
        f.link("start", "wait", null).link("wait", "after", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        // Captured before start so the measured time covers the whole wait, not just the part
        // after the state check.
        long started = System.currentTimeMillis();
        long inst = ServiceFlowHelper.start(f.number);
        // 300 ms is well inside the wait span, so the instance should still be suspended at the
        // timer node here.
        Thread.sleep(300);
        assertEquals("Waiting", BusinessDataServiceHelper.loadSingle(inst, "isc_sf_proc_inst", "state").getString("state"));
        // Reaching Complete means the timer fired and the script node after the wait also ran.
        assertEquals("Complete", SfFixture.waitState(inst));
        assertTrue(System.currentTimeMillis() - started >= 1000);
        assertEquals("woke", ((Map<?, ?>) ServiceFlowHelper.getState(inst).get("output")).get("b"));
    }

    @Test
    public void subFlowWakesParentWithOutput() throws Exception {
        SfFixture child = new SfFixture();
        // SUB_FLOW init mode, together with a SubFlowStarter node, makes this flow startable from
        // the parent's SubFlow node.
        child.initMode = "SUB_FLOW";
        child.var("x", "string", true, false, null).var("y", "string", false, true, null);
        child.node("s", "SubFlowStarter");
        child.node("c", "Script", "script", "y = x + x;");
        child.link("s", "c", null);
        // The id returned by save is what the parent's resource entry points at, so the child must
        // be saved first.
        long childId = child.save();
        ServiceFlowHelper.release(child.number);

        SfFixture parent = new SfFixture();
        parent.var("a", "string", true, false, null).var("b", "string", false, true, null);
        // The resource alias "child" is the value the sub node's sub_flow property refers to.
        parent.res("child", "isc_service_flow", childId);
        parent.node("start", "ManualStarter");
        // The input map feeds child x from parent a, and the output map copies child y into parent
        // b.
        parent.node("sub", "SubFlow", "sub_flow", "child", "is_independent_mode", true,
                "input", Collections.singletonMap("x", Collections.singletonMap("value", "a")),
                "output", Collections.singletonMap("y", Collections.singletonMap("value", "b")));
        parent.link("start", "sub", null);
        parent.save();
        ServiceFlowHelper.release(parent.number);

        // "ab" is the positional value for input a; the child computes y = "ab" + "ab" = "abab",
        // which the output mapping writes into b.
        long inst = ServiceFlowHelper.start(parent.number, Arrays.<Object> asList("ab"));
        assertEquals("Complete", SfFixture.waitState(inst));
        assertEquals("abab", ((Map<?, ?>) ServiceFlowHelper.getState(inst).get("output")).get("b"));
    }
}
