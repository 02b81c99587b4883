/*
 * Exercises the data-copy trigger API served through the host OpenAPI. A PUSH API copies posted
 * rows to the target before returning, an EXECUTE API starts an asynchronous execution, and a
 * disabled API is refused. Each test builds a fresh DcFixture whose schema keys on fnumber and
 * maps fid and fname.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.OpenApiRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 启动方案API（宿主 OpenAPI 调用）：推送数据同步集成、按参数异步执行，禁用的API拒绝访问。
 */
public class DcTriggerApiDispatcherTest extends HostTestBase {

    /** 集成云环境初始化（DataCopyEnv）向宿主 OpenAPI 注册本服务 */
    @BeforeAll
    static void register() {
        // Runs once per test class, so the dispatcher's path is registered before any invoke.
        DcTriggerApiDispatcher.registerApiService();
    }

    static String api(DcFixture f, String type, boolean syn, String enable) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_dc_trigger");
        // The number joins the fixture tag, type, sync flag and enable flag, e.g. tag_APUSHtrue1.
        // It is therefore distinct only per fixture and argument combination.
        String number = f.tag + "_A" + type + syn + enable;
        api.set("number", number);
        api.set("name", number);
        api.set("enable", enable);
        api.set("execution_type", type);
        api.set("syn", syn);
        api.set("trigger", f.trigger);
        SaveServiceHelper.save(new DynamicObject[] { api });
        return number;
    }

    static Map<String, Object> row(long id, String number, String name) {
        // LinkedHashMap keeps the column order fid, fnumber, fname.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("fid", id);
        m.put("fnumber", number);
        m.put("fname", name);
        return m;
    }

    static DcFixture fixture() {
        DcFixture f = new DcFixture();
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fname", "fname"));
        f.trigger(1, 1);
        return f;
    }

    @Test
    public void pushedDataIsCopiedSynchronously() {
        DcFixture f = fixture();
        String number = api(f, "PUSH", true, "1");
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // Rows to push go under the data key of the body as a list.
        body.put("data", Arrays.asList(row(11, "P01", "Pushed")));
        Map<String, Object> r = OpenApiRegistry.invoke(DcTriggerApiDispatcher.DC_TRIGGER_API_DISPATCHER + "?apiNumber=" + number, body);
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        // syn is true, so the target row exists as soon as invoke returns, without waiting.
        List<Map<String, Object>> rows = f.targetRows();
        assertEquals(1, rows.size());
        assertEquals("Pushed", rows.get(0).get("fname"));
    }

    @Test
    public void executeStartsAnExecutionAndDisabledApiIsRefused() throws Exception {
        DcFixture f = fixture();
        f.srcRow(21, "E01", "Executed", null);
        String number = api(f, "EXECUTE", false, "1");
        Map<String, Object> r = OpenApiRegistry.invoke(DcTriggerApiDispatcher.DC_TRIGGER_API_DISPATCHER + "?apiNumber=" + number,
                new LinkedHashMap<String, Object>());
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        // The API is asynchronous, so the test waits up to 30 s for the execution record before
        // checking its state S and the copied row.
        DynamicObject exe = f.awaitExecution(30000);
        assertEquals("S", exe.getString("state"));
        assertEquals("Executed", f.targetRows().get(0).get("fname"));

        String disabled = api(f, "EXECUTE", false, "0");
        r = OpenApiRegistry.invoke(DcTriggerApiDispatcher.DC_TRIGGER_API_DISPATCHER + "?apiNumber=" + disabled,
                new LinkedHashMap<String, Object>());
        assertFalse((Boolean) r.get("status"));
        // The refusal message names the disabled API's number.
        assertTrue(String.valueOf(r.get("message")).contains(disabled), String.valueOf(r));
    }
}
