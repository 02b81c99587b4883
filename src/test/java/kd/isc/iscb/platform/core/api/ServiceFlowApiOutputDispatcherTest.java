/*
 * Runs a service flow whose script node fails, then asks /app/iscb/SFApiOutputDispatcher for that
 * instance's state and log. The flow has a manual start node linked to a script node. It is saved,
 * released and started, and waitState must report Failed before the query. A second call without
 * an id must come back with status false.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.util.OpenApiRegistry;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.SfFixture;

/**
 * 服务流程API输出结果转发（/app/iscb/SFApiOutputDispatcher）返回实例状态、输出和日志。
 */
public class ServiceFlowApiOutputDispatcherTest extends HostTestBase {

    @Test
    public void returnsStateAndLogsOfInstance() throws Exception {
        // Registers the service flow API services before the registry is invoked below.
        ServiceFlowApiDispatcher.registerApiService();
        SfFixture g = new SfFixture();
        g.node("start", "ManualStarter");
        // The script calls a function that does not exist, so the instance fails and leaves log
        // entries to return.
        g.node("bad", "Script", "script", "no_such_function_t3();");
        g.link("start", "bad", null);
        g.save();
        ServiceFlowHelper.release(g.number);
        long inst = ServiceFlowHelper.start(g.number);
        assertEquals("Failed", SfFixture.waitState(inst));

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", inst);
        // limit is passed with the id; the test checks only that the returned log is not empty.
        data.put("limit", 10);
        Map<String, Object> r = OpenApiRegistry.invoke("/app/iscb/SFApiOutputDispatcher", data);
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        Map<?, ?> state = (Map<?, ?>) r.get("data");
        assertEquals("Failed", state.get("state"));
        assertFalse(((List<?>) state.get("log")).isEmpty());

        // A body without "id" is rejected with status false.
        Map<String, Object> noId = OpenApiRegistry.invoke("/app/iscb/SFApiOutputDispatcher", Collections.<String, Object> singletonMap("x", 1));
        assertEquals(Boolean.FALSE, noId.get("status"));
    }
}
