/*
 * Holds helpers that other starter tests reuse. message builds the payload the MQ starters read,
 * scriptApi creates a script API whose output b is a with "!" appended, and logs and awaitLogs
 * read isc_mq_starter_log rows by API number. The first test goes through the real queue. The
 * second calls MqScriptApiStarter.onMessage directly with a counting acker to cover a resent
 * message, a missing boid, a body that is not a map and an unknown API number.
 */
package kd.isc.iscb.platform.core.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.apic.ApicFixture;

/**
 * 宿主MQ消息启动自定义脚本API，每条消息记一条 isc_mq_starter_log。
 */
public class MqScriptApiStarterTest extends HostTestBase {

    /**
     * appid, entity and operation are fixed; only the API number, boid and params vary between
     * callers.
     */
    static Map<String, Object> message(String apiNumber, String boid, Object params) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("api_number", apiNumber);
        m.put("appid", "t4app");
        m.put("entity", "t4_bill");
        m.put("operation", "audit");
        m.put("boid", boid);
        m.put("params", params);
        return m;
    }

    static String scriptApi() {
        // One string input a and one string output b.
        return ApicFixture.scriptApi("b = a + '!';", new String[] { "a:string" }, new String[] { "b:string" });
    }

    static DynamicObjectCollection logs(String number) {
        return QueryServiceHelper.query("isc_mq_starter_log", "state,detail,detail_tag,function,messageid,boid",
                new QFilter[] { new QFilter("number", "=", number) }, "received_time");
    }

    static DynamicObjectCollection awaitLogs(String number, int count) throws InterruptedException {
        DynamicObjectCollection c = logs(number);
        // Polls at most 100 times, 100 ms apart (about 10 s). It returns whatever it has even if
        // fewer than count, so callers assert the size themselves.
        for (int i = 0; i < 100 && c.size() < count; i++) {
            Thread.sleep(100);
            c = logs(number);
        }
        return c;
    }

    @Test
    public void publishedMessageRunsScriptApi() throws Exception {
        String number = scriptApi();
        // 队列及其消费者由 kd/bos/mq/consumers.properties 登记
        MessagePublisher pub = MQFactory.get().createSimplePublisher("iscb", "isc_mq_script_api_queue");
        pub.publish(message(number, "1001", new LinkedHashMap<String, Object>(Collections.singletonMap("a", "mq"))));
        pub.close();

        DynamicObjectCollection logs = awaitLogs(number, 1);
        assertEquals(1, logs.size());
        assertEquals("S", logs.get(0).getString("state"), logs.get(0).getString("detail_tag"));
        assertEquals("INVOKE_SCRIPT_API", logs.get(0).getString("function"));
        assertTrue(logs.get(0).getString("detail").contains("mq!"), logs.get(0).getString("detail"));
    }

    @Test
    public void resentMessageIsIgnoredAndBadMessagesFail() throws Exception {
        String number = scriptApi();
        MqScriptApiStarter starter = new MqScriptApiStarter();
        // A one-element array lets the anonymous acker increment a count the test can read.
        final int[] acks = new int[1];
        MessageAcker acker = new MessageAcker() {
            public void ack(String id) {
                acks[0]++;
            }

            // deny is left empty; the test counts only acks.
            public void deny(String id) {
            }
        };
        Map<String, Object> params = new LinkedHashMap<String, Object>(Collections.singletonMap("a", "x"));
        starter.onMessage(message(number, "2001", params), "m-" + number, false, acker);
        // Same message id and boid with the flag set to true is treated as a resend; its log state
        // is expected to be N.
        starter.onMessage(message(number, "2001", params), "m-" + number, true, acker);
        Map<String, Object> noBoid = message(number, null, params);
        starter.onMessage(noBoid, "n-" + number, false, acker);
        // A body that is not a map carries no API number, so it adds no log under this number even
        // though it is acked.
        starter.onMessage("not a map", "s-" + number, false, acker);
        // All four calls are acknowledged, including the failing and ignored ones.
        assertEquals(4, acks[0]);

        DynamicObjectCollection logs = awaitLogs(number, 3);
        assertEquals(3, logs.size());
        Map<String, String> stateByMessage = new LinkedHashMap<String, String>();
        for (DynamicObject log : logs) {
            // merge concatenates states in received order, so the two logs of the resent id become
            // "SN".
            stateByMessage.merge(log.getString("messageid"), log.getString("state"), (a, b) -> a + b);
        }
        assertEquals("SN", stateByMessage.get("m-" + number));
        // A message without boid is logged as F.
        assertEquals("F", stateByMessage.get("n-" + number));

        String missing = "t4_missing_" + number;
        // An unknown API number still yields a log filed under that number, with detail_tag naming
        // it.
        starter.onMessage(message(missing, "3001", params), "x-" + number, false, acker);
        DynamicObjectCollection failed = awaitLogs(missing, 1);
        assertEquals("F", failed.get(0).getString("state"));
        assertNotNull(failed.get(0).getString("detail_tag"));
        assertTrue(failed.get(0).getString("detail_tag").contains(missing));
    }
}
