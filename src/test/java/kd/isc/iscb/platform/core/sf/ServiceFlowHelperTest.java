/*
 * Tests the ServiceFlowHelper lifecycle on flows built with SfFixture. A flow must be released
 * before start or execute. start returns an instance id that runs in the background, while execute
 * runs in the caller and returns a result map. Tests poll the isc_sf_proc_inst state to see
 * outcomes: completion, termination of waiting and running instances, manual retry of failed ones,
 * automatic retries from a node's wait_for_on_failed plan, and refusals for unreleased flows,
 * incomplete inputs and disabled flows. simpleFlow and waitingFlow are shared flow shapes, and
 * SfApiFixture also uses simpleFlow.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.platform.core.HostTestBase;

/**
 * 服务流程发布、启动、同步执行、重试（手工与失败后按计划）、撤销。
 */
public class ServiceFlowHelperTest extends HostTestBase {

    /**
     * Input a and output b; the script appends an exclamation mark, so hi gives hi!.
     */
    static SfFixture simpleFlow() {
        SfFixture f = new SfFixture();
        f.var("a", "string", true, false, null).var("b", "string", false, true, null);
        f.node("start", "ManualStarter");
        f.node("script", "Script", "script", "b = a + '!';");
        f.node("end", "End");
        f.link("start", "script", null).link("script", "end", null);
        return f;
    }

    @Test
    public void releaseStartAndRunToCompletion() throws Exception {
        SfFixture f = simpleFlow();
        f.save();
        ServiceFlowHelper.release(f.number);
        // Positional arguments fill the input variables in order; here there is only a.
        long inst = ServiceFlowHelper.start(f.number, Arrays.<Object> asList("hi"));
        Map<String, Object> state = waitEnd(inst);
        assertEquals("Complete", state.get("state"));
        assertEquals("hi!", ((Map<?, ?>) state.get("output")).get("b"));
    }

    @Test
    public void executeRunsSynchronouslyAndReportsUnfinishedFlows() {
        SfFixture f = simpleFlow();
        f.save();
        ServiceFlowHelper.release(f.number);
        Map<String, Object> r = ServiceFlowHelper.execute(f.number, Arrays.<Object> asList("e"));
        assertEquals("e!", ((Map<?, ?>) r.get("output")).get("b"));
        // id in the returned map is the instance id, and its stored state must already be Complete
        // when execute returns.
        assertEquals("Complete", BusinessDataServiceHelper.loadSingle(r.get("id"), "isc_sf_proc_inst", "state").getString("state"));

        SfFixture w = waitingFlow();
        w.save();
        ServiceFlowHelper.release(w.number);
        // A timer wait can't finish inside execute; in that case the returned output carries a
        // state key.
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.execute(w.number, Collections.emptyList()).get("output");
        assertTrue(out.containsKey("state"));
    }

    @Test
    public void terminateCancelsWaitingFlowAndRetryOnlyResumesUnfinished() throws Exception {
        SfFixture w = waitingFlow();
        w.save();
        ServiceFlowHelper.release(w.number);
        long inst = ServiceFlowHelper.start(w.number);
        // waitStarted returns on the first state other than Created or Running, here Waiting at
        // the timer.
        assertEquals("Waiting", SfFixture.waitStarted(inst));
        assertTrue(ServiceFlowHelper.terminate(inst));
        assertEquals("Terminated", SfFixture.waitState(inst));
        // A second terminate returns false, and so does retry on a Terminated instance.
        assertFalse(ServiceFlowHelper.terminate(inst));
        assertFalse(ServiceFlowHelper.retry(inst));

        SfFixture g = new SfFixture();
        g.node("start", "ManualStarter");
        // Calls an undefined function, so the node fails on every run.
        g.node("bad", "Script", "script", "no_such_function_t3();");
        g.link("start", "bad", null);
        g.save();
        ServiceFlowHelper.release(g.number);
        long failed = ServiceFlowHelper.start(g.number);
        assertEquals("Failed", SfFixture.waitState(failed));
        // retry returns true for a Failed instance, but the script still fails, so the instance
        // ends Failed again.
        assertTrue(ServiceFlowHelper.retry(failed));
        assertEquals("Failed", SfFixture.waitState(failed));
        // Id 0 is rejected with IllegalArgumentException instead of a false result.
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.retry(0));
    }

    @Test
    public void failedNodeIsRetriedByItsWaitPlanUntilThePlanEnds() throws Exception {
        SfFixture g = new SfFixture();
        g.node("start", "ManualStarter");
        // A plan of two one-second waits gives two automatic reruns: three ERROR rows in all
        // (first run plus two retries) and two INFO rows, as asserted below.
        g.node("bad", "Script", "script", "no_such_function_t3();", "wait_for_on_failed", "[TimeSpan(0, 0, 1), TimeSpan(0, 0, 1)]");
        g.link("start", "bad", null);
        g.save();
        ServiceFlowHelper.release(g.number);
        long inst = ServiceFlowHelper.start(g.number);
        // Waits up to about 10 s for the third error.
        for (int i = 0; i < 100 && logs(inst, "ERROR") < 3; i++) {
            Thread.sleep(100);
        }
        // The extra 1.5 s is longer than one plan step, so an unplanned fourth run would have time
        // to log before the counts are checked.
        Thread.sleep(1500);
        assertEquals(3, logs(inst, "ERROR"));
        assertEquals(2, logs(inst, "INFO"));
        assertEquals("Failed", SfFixture.waitState(inst));
    }

    /**
     * Counts the log rows of one type for one instance.
     */
    static int logs(long inst, String type) {
        return QueryServiceHelper.query("isc_sf_proc_log", "id", new QFilter[] { new QFilter("proc_inst", "=", inst),
                new QFilter("type", "=", type) }).size();
    }

    @Test
    public void terminateStopsARunningFlowAtTheNextNode() throws Exception {
        SfFixture f = new SfFixture();
        f.var("n", "int", false, true, null);
        f.node("start", "ManualStarter");
        // A long counting loop keeps the instance Running long enough for terminate to arrive
        // while busy is still executing.
        f.node("busy", "Script", "script", "var i = 0; while (i < 6000000) { i = i + 1; }");
        f.node("after", "Script", "script", "n = 1;");
        f.link("start", "busy", null).link("busy", "after", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        long inst = ServiceFlowHelper.start(f.number);
        // waitRunning polls every 10 ms, so it sees Running before busy ends.
        assertEquals("Running", SfFixture.waitRunning(inst));
        assertTrue(ServiceFlowHelper.terminate(inst));
        assertEquals("Terminated", SfFixture.waitState(inst));
        // n stays null because the termination took effect before the after node could set it.
        assertEquals(null, ((Map<?, ?>) ServiceFlowHelper.getState(inst).get("output")).get("n"));
    }

    @Test
    public void startRefusesDisabledUnreleasedAndIncompleteInputs() {
        SfFixture f = simpleFlow();
        long id = f.save();
        // Before release, start is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.start(f.number, Arrays.<Object> asList("x")));
        ServiceFlowHelper.release(f.number);
        // After release, an empty map or an empty list lacks the required input a and is also
        // refused.
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.start(f.number, Collections.<String, Object> emptyMap()));
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.start(f.number, Collections.emptyList()));

        DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
        flow.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] { flow });
        // Without this, the cached flow would still read as enabled.
        CacheableObjectManager.clearCache(); // 保存时刷新缓存的效果
        // A disabled flow fails with IscBizException, not IllegalArgumentException.
        assertThrows(IscBizException.class, () -> ServiceFlowHelper.start(f.number, Arrays.<Object> asList("x")));
    }

    static SfFixture waitingFlow() {
        SfFixture w = new SfFixture();
        w.var("b", "string", false, true, null);
        w.node("start", "ManualStarter");
        // Nothing follows the wait node, and the timer keeps the instance Waiting so the tests can
        // terminate or inspect it.
        w.node("wait", "TimerWaiting", "waiting_schedule", "TimeSpan(1)");
        w.link("start", "wait", null);
        return w;
    }

    /**
     * Polls up to 200 × 100 ms, about 20 s, while the state is Created or Running, then returns
     * the full state map. On timeout it still returns the map, so callers see the last state
     * instead of an error. Waiting counts as finished here, unlike in SfFixture.waitState.
     */
    static Map<String, Object> waitEnd(long inst) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(inst, "isc_sf_proc_inst", "state");
            String s = o.getString("state");
            if (!"Created".equals(s) && !"Running".equals(s)) {
                return ServiceFlowHelper.getState(inst);
            }
            Thread.sleep(100);
        }
        return ServiceFlowHelper.getState(inst);
    }
}
