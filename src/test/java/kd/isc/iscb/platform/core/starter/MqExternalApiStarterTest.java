/*
 * Publishes one message on the external API queue, using the message shape from
 * MqScriptApiStarterTest. It then polls the MQ starter log for that API's number until an entry
 * appears. The greeting API from ExternalApiDispatcherTest receives name=mq, and the log detail is
 * expected to carry its reply.
 */
package kd.isc.iscb.platform.core.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.api.ExternalApiDispatcherTest;

/**
 * 宿主MQ消息启动外部系统API。
 */
public class MqExternalApiStarterTest extends HostTestBase {

    @Test
    public void publishedMessageRunsExternalApi() throws Exception {
        String number = ExternalApiDispatcherTest.greetApi();
        MessagePublisher pub = MQFactory.get().createSimplePublisher("iscb", "isc_mq_external_api_queue");
        // boid 4001 is distinct from those used in MqScriptApiStarterTest; params is a mutable
        // LinkedHashMap rather than the immutable singleton map.
        pub.publish(MqScriptApiStarterTest.message(number, "4001",
                new LinkedHashMap<String, Object>(Collections.singletonMap("name", "mq"))));
        pub.close();

        DynamicObjectCollection logs = MqScriptApiStarterTest.awaitLogs(number, 1);
        assertEquals(1, logs.size());
        // detail_tag is the failure message, so an error logged by the starter shows up in the
        // report.
        assertEquals("S", logs.get(0).getString("state"), logs.get(0).getString("detail_tag"));
        assertEquals("INVOKE_EXTERNAL_API", logs.get(0).getString("function"));
        assertTrue(logs.get(0).getString("detail").contains("hello mq"), logs.get(0).getString("detail"));
    }
}
