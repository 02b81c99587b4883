/*
 * Tests the event-waiting node: a released flow registers the event it waits for, and a started
 * instance stays in Waiting until data whose number matches its key is signalled. Signals go
 * either straight through EventWaitingUtil.signal or through EventDispatcher with the registration
 * id. The tests cover a non-matching signal, data signalled before the instance starts, and
 * removal of pending signals when a waiting instance is terminated. EventFlow builds the shared
 * flow and finds its registration id, and map builds the signal payloads.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.SfFixture;

/**
 * 事件等待——发布时登记等待的事件；流程停在等待节点，事件（EventDispatcher → EventWaitingUtil.signal）送来匹配的数据后由 EventWaitingJob 唤醒。
 */
public class EventWaitingApplicationTest extends HostTestBase {

    @Test
    public void signalWithMatchingValueWakesWaitingFlow() throws Exception {
        EventFlow ef = new EventFlow();
        long inst = ServiceFlowHelper.start(ef.f.number, Arrays.<Object> asList("K1"));
        assertEquals("Waiting", SfFixture.waitStarted(inst));

        // number "OTHER" does not match the key K1, so after the one-second pause the instance
        // must still be Waiting.
        EventWaitingUtil.signal(ef.regId, map("number", "OTHER", "name", "no"));
        Thread.sleep(1000);
        assertEquals("Waiting", SfFixture.waitStarted(inst));

        // The matching record comes in through the dispatcher under the registration id. The
        // instance wakes, copies the name "yes" into r and completes.
        EventDispatcher.dispatch("ServiceFlowEventWaiting", ef.regId, map("number", "K1", "name", "yes"));
        assertEquals("Complete", SfFixture.waitState(inst));
        assertEquals("yes", ((Map<?, ?>) ServiceFlowHelper.getState(inst).get("output")).get("r"));
    }

    @Test
    public void dataSignalledBeforeWaitingIsPickedUp() throws Exception {
        EventFlow ef = new EventFlow();
        // The signal is sent as a list before the instance exists. The waiting node still picks it
        // up once the instance reaches it.
        EventWaitingUtil.signal(ef.regId, Arrays.asList(map("number", "K2", "name", "early")));
        long inst = ServiceFlowHelper.start(ef.f.number, Arrays.<Object> asList("K2"));
        assertEquals("Complete", SfFixture.waitState(inst));
        assertEquals("early", ((Map<?, ?>) ServiceFlowHelper.getState(inst).get("output")).get("r"));
    }

    @Test
    public void terminatedWaitingFlowDropsItsSignal() throws Exception {
        EventFlow ef = new EventFlow();
        long inst = ServiceFlowHelper.start(ef.f.number, Arrays.<Object> asList("K3"));
        assertEquals("Waiting", SfFixture.waitStarted(inst));
        // A waiting instance has exactly one waiting-signal row. Terminating it must remove that
        // row.
        assertEquals(1, signals(inst));
        assertTrue(ServiceFlowHelper.terminate(inst));
        assertEquals("Terminated", SfFixture.waitState(inst));
        assertEquals(0, signals(inst));
    }

    /**
     * Counts the waiting-signal rows whose sp field equals the instance id.
     */
    static int signals(long inst) {
        return QueryServiceHelper.query("isc_sf_waiting_signal", "id", new QFilter[] { new QFilter("sp", "=", inst) }).size();
    }

    /** 已发布的事件等待流程：按输入 key 等待编码（number）相同的数据，输出其名称 */
    static class EventFlow {
        final SfFixture f = new SfFixture();
        final long regId;

        EventFlow() throws Exception {
            long schemaId = SfFixture.selfSchema();
            f.var("key", "string", true, false, null).var("r", "string", false, true, null).objVar("got", schemaId);
            f.node("start", "ManualStarter");
            // The waiting node listens for "save" on the schema given by its id as a string. It
            // puts the received data into got and accepts only data whose number equals the value
            // of the key variable.
            f.node("wait", "EventWaiting", "data_schema", String.valueOf(schemaId), "bill_events", "save",
                    "variables_value", "got", "selector_entry", Collections.emptyList(),
                    "filter_entry", Collections.singletonList(map("filter_column", "number", "filter_value", "key")));
            f.node("after", "Script", "script", "r = got.name;");
            f.link("start", "wait", null).link("wait", "after", null);
            long flowId = f.save();
            ServiceFlowHelper.release(f.number);
            // Release creates the waiting-event registration for this flow, and it is loaded by
            // the saved flow id. loadSingle expects that exactly such a record exists.
            regId = BusinessDataServiceHelper.loadSingle("isc_sf_waiting_event", "id",
                    new QFilter[] { new QFilter("service_flow", "=", flowId) }).getLong("id");
        }
    }

    /**
     * Builds a HashMap from key/value pairs. kv needs an even length with String keys, and a
     * repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
