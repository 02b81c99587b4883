/*
 * Tests events raised through the integration hub and the event log they leave. Helpers save a
 * user-defined event, a script API that returns its input "no" with "!" appended, and an event
 * trigger that calls that API. attach binds a trigger to an entity path and event names through an
 * isc_hub connection. raiseEvent returns the ids of the log rows it creates, and waitDone polls
 * such a row until it leaves state W. The tests cover the data logged for a run, the subscription
 * rules, failed runs and the chain info that stops event cycles.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.RemoteDb;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 集成云 Hub 的事件与事件日志。
 */
public class HubApiServiceTest extends HostTestBase {

    static DynamicObject userEvent() {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("isc_user_defined_event");
        String number = "t5evt_" + System.nanoTime();
        e.set("number", number);
        e.set("name", number);
        e.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { e });
        return e;
    }

    /** 自定义API：r = no + '!' */
    public static DynamicObject scriptApi() {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
        String number = "t5api_" + System.nanoTime();
        api.set("number", number);
        api.set("name", number);
        api.set("enable", "1");
        // The script reads input no and sets output r, both declared below as string fields; input
        // "A1" yields "A1!".
        api.set("script_tag", "r = no + '!';");
        DynamicObject in = api.getDynamicObjectCollection("inputs").addNew();
        in.set("input_field", "no");
        in.set("input_data_type", "string");
        DynamicObject out = api.getDynamicObjectCollection("outputs").addNew();
        out.set("output_field", "r");
        out.set("output_data_type", "string");
        SaveServiceHelper.save(new DynamicObject[] { api });
        return api;
    }

    /** 事件触发的API调用（isc_call_api_by_evt） */
    public static DynamicObject apiByEvent(DynamicObject api) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_call_api_by_evt");
        String number = "t5ape_" + System.nanoTime();
        t.set("number", number);
        t.set("name", number);
        t.set("enable", "1");
        // api_type names the API's entity and api_id its record, so the trigger calls exactly the
        // API passed in.
        t.set("api_type", "isc_apic_script");
        t.set("api_id", api.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] { t });
        return t;
    }

    /**
     * Polls up to 400 times at 100 ms, about 40 seconds, and returns as soon as the state is not
     * W. After that it returns the last load, still W, so the caller's state assertion fails and
     * shows the result.
     */
    static DynamicObject waitDone(long logId) throws InterruptedException {
        DynamicObject log = null;
        for (int i = 0; i < 400; i++) {
            log = BusinessDataServiceHelper.loadSingle(logId, "isc_event_log");
            if (!"W".equals(log.getString("state"))) {
                return log;
            }
            Thread.sleep(100);
        }
        return log;
    }

    @Test
    public void raisedEventRunsSubscribedApiAndLogsIt() throws Exception {
        DynamicObject evt = userEvent();
        DynamicObject trigger = apiByEvent(scriptApi());
        // A hub link needs no server, so ip, database and credentials are null and the port is 0.
        DynamicObject hub = RemoteDb.link("isc_hub", null, 0, null, null, null);
        Map<String, Object> requires = new HashMap<String, Object>();
        // requires names the parameters handed to the subscriber: "no" must reach the log data
        // below, while the extra "other" must not.
        requires.put("no", 1);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(hub.getLong("id"))) {
            cn.getFactory().attachEvents(cn, null, EventBindingUtil.TriggerType.APITrigger, trigger.getLong("id"),
                    "isc_user_defined_event/" + evt.getString("number"), new String[] { "fire" }, requires);
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("no", "A1");
        params.put("other", "x");
        // One subscribing trigger gives exactly one log id.
        List<Long> ids = HubApiService.raiseEvent(evt.getString("number"), "fire", params);
        assertEquals(1, ids.size());

        DynamicObject log = waitDone(ids.get(0));
        assertEquals("S", log.getString("state"), log.getString("result"));
        // The logged data holds the filtered parameters plus the event name under #EVENT.
        Map<?, ?> data = (Map<?, ?>) Json.toObject(log.getString("data"));
        assertEquals("A1", data.get("no"));
        assertEquals("fire", data.get("#EVENT"));
        assertTrue(!data.containsKey("other"), data.toString());
        // The result carries the API output, so "A1" through the script shows up as "A1!".
        assertTrue(log.getString("result").contains("A1!"), log.getString("result"));
    }

    /**
     * Each call saves a fresh hub link and binds the given event names with no parameter filter.
     */
    static void attach(EventBindingUtil.TriggerType type, long triggerId, String entity, String... events) {
        DynamicObject hub = RemoteDb.link("isc_hub", null, 0, null, null, null);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(hub.getLong("id"))) {
            cn.getFactory().attachEvents(cn, null, type, triggerId, entity, events, null);
        }
    }

    /** 未定义的事件、没有方案订阅的操作都拒绝；订阅某类型全部事件源的方案收到其中任一事件；取消订阅后不再触发；方案不能监听自身 */
    @Test
    public void subscriptionRules() throws Exception {
        // An event number with no isc_user_defined_event record is refused.
        assertThrows(Exception.class, () -> HubApiService.raiseEvent("t5_no_such_event", "fire", new HashMap<String, Object>()));

        DynamicObject evt = userEvent();
        DynamicObject trigger = apiByEvent(scriptApi());
        // The path isc_user_defined_event/all subscribes to every user-defined event, so the new
        // event reaches the trigger without being named.
        attach(EventBindingUtil.TriggerType.APITrigger, trigger.getLong("id"), "isc_user_defined_event/all", "fire");
        Map<String, Object> params = Collections.<String, Object> singletonMap("no", "x");
        assertEquals(1, HubApiService.raiseEvent(evt.getString("number"), "fire", params).size());
        // An action nobody subscribes to is refused, and the message names the event number.
        Exception e = assertThrows(Exception.class, () -> HubApiService.raiseEvent(evt.getString("number"), "other", params));
        assertTrue(e.getMessage().contains(evt.getString("number")), e.getMessage());

        DynamicObject hub = RemoteDb.link("isc_hub", null, 0, null, null, null);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(hub.getLong("id"))) {
            cn.getFactory().detachEvents(cn, null, EventBindingUtil.TriggerType.APITrigger, trigger.getLong("id"),
                    "isc_user_defined_event/all");
        }
        // With its only subscription detached, the same event is refused again.
        assertThrows(Exception.class, () -> HubApiService.raiseEvent(evt.getString("number"), "fire", params));

        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
        flow.set("number", "t5sf_" + System.nanoTime());
        flow.set("name", flow.getString("number"));
        SaveServiceHelper.save(new DynamicObject[] { flow });
        // Binding a service flow to its own Complete event is refused with a message containing
        // 自身, meaning "itself".
        e = assertThrows(Exception.class, () -> attach(EventBindingUtil.TriggerType.ServiceFlowTrigger, flow.getLong("id"),
                "isc_service_flow/" + flow.getString("number"), "Complete"));
        assertTrue(e.getMessage().contains("自身"), e.getMessage());
    }

    /** 被触发的方案执行失败时，事件日志记为失败并保存原因 */
    @Test
    public void failedTriggerIsLogged() throws Exception {
        DynamicObject evt = userEvent();
        DynamicObject api = scriptApi();
        // Re-saving the API with a throwing script makes the triggered run fail.
        api.set("script_tag", "throw 't5boom';");
        SaveServiceHelper.save(new DynamicObject[] { api });
        DynamicObject trigger = apiByEvent(api);
        attach(EventBindingUtil.TriggerType.APITrigger, trigger.getLong("id"), "isc_user_defined_event/" + evt.getString("number"), "fire");

        List<Long> ids = HubApiService.raiseEvent(evt.getString("number"), "fire", Collections.<String, Object> singletonMap("no", "x"));
        DynamicObject log = waitDone(ids.get(0));
        assertEquals("F", log.getString("state"));
        // The failure reason is read with IscEventLog.getTagField and must contain the thrown text
        // t5boom.
        assertTrue(kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog.getTagField(log, "result").contains("t5boom"), kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog.getTagField(log, "result"));
    }

    /** 方案产生的事件接在前一个事件之后：记下前序和起始事件，链长递减，超长（可能成环）时拒绝 */
    @Test
    public void eventChainIsTrackedAndCyclesStop() throws Exception {
        DynamicObject evt = userEvent();
        attach(EventBindingUtil.TriggerType.APITrigger, apiByEvent(scriptApi()).getLong("id"),
                "isc_user_defined_event/" + evt.getString("number"), "fire");
        // Chain info travels in the params under $event_ext_info: id is the preceding event,
        // root_id the starting one and ttl the remaining chain length.
        Map<String, Object> chain = new HashMap<String, Object>();
        chain.put("id", 100L);
        chain.put("root_id", 50L);
        chain.put("ttl", 3);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("no", "x");
        params.put("$event_ext_info", chain);

        long id = HubApiService.raiseEvent(evt.getString("number"), "fire", params).get(0);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "isc_event_log");
        Map<?, ?> ext = (Map<?, ?>) Json.toObject(log.getString("ext_info"));
        // The new log records prior_id 100 taken from id, root_id 50 unchanged and ttl lowered
        // from 3 to 2, while the chain key itself is stripped from the stored data.
        assertEquals("[100, 50, 2]", Arrays.asList(((Number) ext.get("prior_id")).longValue(),
                ((Number) ext.get("root_id")).longValue(), ((Number) ext.get("ttl")).intValue()).toString());
        assertTrue(!log.getString("data").contains("event_ext_info"), log.getString("data"));

        // With ttl 1 the chain counts as too long, a possible cycle, and raiseEvent throws with a
        // message containing 环, meaning "cycle".
        chain.put("ttl", 1);
        Exception e = assertThrows(Exception.class, () -> HubApiService.raiseEvent(evt.getString("number"), "fire", params));
        assertTrue(e.getMessage().contains("环"), e.getMessage());
    }
}
