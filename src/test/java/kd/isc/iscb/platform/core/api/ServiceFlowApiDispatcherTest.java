/*
 * Tests ServiceFlowApiDispatcher for synchronous, asynchronous, no-instance and disabled APIs.
 * Each test gets an API record from SfApiFixture.create, where the flag selects async. Where
 * needed it changes and saves the record, then calls doCustomService through call. Results come
 * back as a map holding the instance "id" and, when the flow ran to completion, the "output"
 * variables.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.sf.SfApiFixture;

/**
 * 服务流程API（同步、异步、无实例模式、停用）。
 */
public class ServiceFlowApiDispatcherTest extends HostTestBase {

    /**
     * The API number travels in the query string under apiNumber, and the data map is the request
     * body.
     */
    static ApiResult call(String number, Map<String, Object> data) {
        WebApiContext ctx = new WebApiContext();
        Map<String, Object> q = new HashMap<String, Object>();
        q.put("apiNumber", number);
        ctx.setQueryString(q);
        ctx.setData(data);
        return new ServiceFlowApiDispatcher().doCustomService(ctx);
    }

    @Test
    public void syncCallReturnsOutputVariables() {
        DynamicObject api = SfApiFixture.create(false);
        ApiResult r = call(api.getString("number"), Collections.<String, Object> singletonMap("a", "s"));
        assertTrue(r.getSuccess(), r.getMessage());
        // A synchronous call waits for output, so input "s" yields output b = "s!".
        assertEquals("s!", ((Map<?, ?>) ((Map<?, ?>) r.getData()).get("output")).get("b"));
    }

    @Test
    public void asyncCallReturnsProcessInstance() {
        DynamicObject api = SfApiFixture.create(true);
        ApiResult r = call(api.getString("number"), Collections.<String, Object> singletonMap("a", "s"));
        assertTrue(r.getSuccess(), r.getMessage());
        // An asynchronous call returns only an id, which must load as an isc_sf_proc_inst record.
        Object id = ((Map<?, ?>) r.getData()).get("id");
        assertTrue(BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst") != null);
    }

    @Test
    public void withoutProcInstModeRunsInMemoryAndIsRefusedWhenAsync() {
        DynamicObject api = SfApiFixture.create(false);
        // The flag is changed after create, so the record is saved again before calling.
        api.set("no_proc_inst", true);
        SaveServiceHelper.save(new DynamicObject[] { api });
        ApiResult r = call(api.getString("number"), Collections.<String, Object> singletonMap("a", "m"));
        assertTrue(r.getSuccess(), r.getMessage());
        // With no process instance the flow still runs and returns output ("m" to "m!"), but the
        // id is 0.
        assertEquals(0L, ((Number) ((Map<?, ?>) r.getData()).get("id")).longValue());
        assertEquals("m!", ((Map<?, ?>) ((Map<?, ?>) r.getData()).get("output")).get("b"));

        // The async flag combined with no_proc_inst is refused.
        DynamicObject async = SfApiFixture.create(true);
        async.set("no_proc_inst", true);
        SaveServiceHelper.save(new DynamicObject[] { async });
        assertFalse(call(async.getString("number"), Collections.<String, Object> singletonMap("a", "m")).getSuccess());
    }

    @Test
    public void disabledApiIsRefused() {
        DynamicObject api = SfApiFixture.create(false);
        // Only enable changes from the synchronous case, so the refusal comes from the flag.
        api.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] { api });
        ApiResult r = call(api.getString("number"), Collections.<String, Object> singletonMap("a", "s"));
        assertFalse(r.getSuccess());
    }
}
