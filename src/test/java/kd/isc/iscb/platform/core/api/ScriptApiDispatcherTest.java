/*
 * Tests ScriptApiDispatcher.INSTANCE.handleRequest(number, caller, data) for script APIs stored as
 * isc_apic_script. It covers input conversion, refusal of missing, disabled and badly typed calls,
 * and caller checks through isc_apic_caller and isc_apic_permission records. It also covers call
 * logging to isc_apic_log, calling another API by resource alias, and default values and STRUCT
 * child fields. Parameters are given to ApicFixture as "name:type" strings, and a successful
 * result's data is a map of output names to values.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.apic.ApicFixture;

/**
 * 自定义脚本API按编码执行。
 */
public class ScriptApiDispatcherTest extends HostTestBase {

    @Test
    public void runsScriptWithTypedInputs() {
        // Both inputs are converted to int before the script runs, so the string "2" plus 3 gives
        // 5 and not "23".
        String number = ApicFixture.scriptApi("c = a + b;", new String[] { "a:int", "b:int" }, new String[] { "c:int" });
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("a", "2");
        data.put("b", 3);
        ApiResult r = ScriptApiDispatcher.INSTANCE.handleRequest(number, null, data);
        assertTrue(r.getSuccess(), r.getMessage());
        assertEquals(Collections.singletonMap("c", 5), r.getData());
    }

    @Test
    public void refusesMissingDisabledAndBadlyTypedCalls() {
        // The unknown number must be echoed in the refusal message.
        ApiResult r = ScriptApiDispatcher.INSTANCE.handleRequest("t4_no_such_api", null, new HashMap<String, Object>());
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains("t4_no_such_api"), r.getMessage());

        // Built by hand so enable can be set to "0" before saving. Only the failure is checked for
        // this record.
        DynamicObject off = ApicFixture.newApi("isc_apic_script", new String[] { "a:int" }, new String[] { "c:int" });
        off.set("script_tag", "c = a;");
        off.set("enable", "0");
        r = ScriptApiDispatcher.INSTANCE.handleRequest(ApicFixture.save(off), null, new HashMap<String, Object>());
        assertFalse(r.getSuccess());

        String number = ApicFixture.scriptApi("c = a;", new String[] { "a:int" }, new String[] { "c:int" });
        // "not-a-number" cannot be converted to int, so the call fails and the message must
        // contain the parameter name.
        r = ScriptApiDispatcher.INSTANCE.handleRequest(number, null,
                new HashMap<String, Object>(Collections.singletonMap("a", "not-a-number")));
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains("a"), r.getMessage());
    }

    @Test
    public void authRequiredApiNeedsRegisteredPermittedCaller() {
        // auth_required is set, so the same call is tried three times: with an unregistered
        // caller, with a registered caller that has no grant, and after a grant. Only the last
        // should succeed.
        DynamicObject api = ApicFixture.newApi("isc_apic_script", new String[] { "a:string" }, new String[] { "b:string" });
        api.set("script_tag", "b = a;");
        api.set("auth_required", "1");
        String number = ApicFixture.save(api);
        Map<String, Object> data = new HashMap<String, Object>(Collections.singletonMap("a", "ok"));

        // "t4_nobody" has no caller record, and the refusal names it.
        ApiResult r = ScriptApiDispatcher.INSTANCE.handleRequest(number, "t4_nobody", data);
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains("t4_nobody"), r.getMessage());

        DynamicObject caller = BusinessDataServiceHelper.newDynamicObject("isc_apic_caller");
        String callerNo = ApicFixture.number("t4c");
        caller.set("number", callerNo);
        caller.set("name", callerNo);
        caller.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { caller });
        // The caller now exists and is enabled, but no permission links it to this API, so the
        // call is still refused with its number in the message.
        r = ScriptApiDispatcher.INSTANCE.handleRequest(number, callerNo, data);
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains(callerNo), r.getMessage());

        // The grant links the API type, the API's primary key and the caller record. After saving
        // it, the same call returns b = "ok".
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("isc_apic_permission");
        grant.set("type", "isc_apic_script");
        grant.set("api", api.getPkValue());
        grant.set("caller", caller);
        SaveServiceHelper.save(new DynamicObject[] { grant });
        r = ScriptApiDispatcher.INSTANCE.handleRequest(number, callerNo, data);
        assertTrue(r.getSuccess(), r.getMessage());
        assertEquals(Collections.singletonMap("b", "ok"), r.getData());
    }

    @Test
    public void recordsCallLogWhenEnabled() {
        // record_log is set, so both calls are logged: a = 21 succeeds with c = 42, and a = "x"
        // fails conversion. The logs are queried by the API's key as a string and ordered by
        // start_time. The first entry is therefore state S with caller t4log and 42 in result_tag,
        // and the second is state F with x in params_tag.
        DynamicObject api = ApicFixture.newApi("isc_apic_script", new String[] { "a:int" }, new String[] { "c:int" });
        api.set("script_tag", "c = a * 2;");
        api.set("record_log", true);
        String number = ApicFixture.save(api);
        assertTrue(ScriptApiDispatcher.INSTANCE.handleRequest(number, "t4log",
                new HashMap<String, Object>(Collections.singletonMap("a", 21))).getSuccess());
        assertFalse(ScriptApiDispatcher.INSTANCE.handleRequest(number, "t4log",
                new HashMap<String, Object>(Collections.singletonMap("a", "x"))).getSuccess());

        DynamicObjectCollection logs = QueryServiceHelper.query("isc_apic_log", "type,state,caller,params_tag,result_tag",
                new QFilter[] { new QFilter("api", "=", String.valueOf(api.getPkValue())) }, "start_time");
        assertEquals(2, logs.size());
        assertEquals("isc_apic_script", logs.get(0).getString("type"));
        assertEquals("t4log", logs.get(0).getString("caller"));
        assertEquals("S", logs.get(0).getString("state"));
        assertTrue(logs.get(0).getString("result_tag").contains("42"), logs.get(0).getString("result_tag"));
        assertEquals("F", logs.get(1).getString("state"));
        assertTrue(logs.get(1).getString("params_tag").contains("x"), logs.get(1).getString("params_tag"));
    }

    @Test
    public void scriptCallsApiResourceByAlias() {
        // The inner API appends "!". The outer script calls it through the alias shout with a map
        // for input a, then appends "?". So "hi" becomes "hi!" and then "hi!?", the value assigned
        // to y.
        String inner = ApicFixture.scriptApi("b = a + '!';", new String[] { "a:string" }, new String[] { "b:string" });
        DynamicObject innerApi = BusinessDataServiceHelper.loadSingle("isc_apic_script", "id,number,name",
                new QFilter[] { new QFilter("number", "=", inner) });
        DynamicObject api = ApicFixture.newApi("isc_apic_script", new String[] { "x:string" }, new String[] { "y:string" });
        api.set("script_tag", "y = shout({'a': x}) + '?';");
        // The resource row ties the alias to the inner API record by its category and a reference
        // to the loaded record.
        DynamicObject res = api.getDynamicObjectCollection("resources").addNew();
        res.set("res_alias", "shout");
        res.set("res_category", "isc_apic_script");
        res.set("res_ref", innerApi);
        ApiResult r = ScriptApiDispatcher.INSTANCE.handleRequest(ApicFixture.save(api), null,
                new HashMap<String, Object>(Collections.singletonMap("x", "hi")));
        assertTrue(r.getSuccess(), r.getMessage());
        assertEquals(Collections.singletonMap("y", "hi!?"), r.getData());
    }

    @Test
    public void fillsDefaultsAndNarrowsStructFields() {
        // The inputs are the struct p, its int child p.n and the string s. Index 2 of inputs is s,
        // which gets the default "dflt". The data omits s and gives p.n as "41". That is narrowed
        // to int, so p.n + 1 is 42 and c is "dflt42".
        DynamicObject api = ApicFixture.newApi("isc_apic_script", new String[] { "p:STRUCT", "p.n:int", "s:string" },
                new String[] { "c:string" });
        api.getDynamicObjectCollection("inputs").get(2).set("default_value", "dflt");
        api.set("script_tag", "c = s + (p.n + 1);");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("p", new HashMap<String, Object>(Collections.singletonMap("n", "41")));
        ApiResult r = ScriptApiDispatcher.INSTANCE.handleRequest(ApicFixture.save(api), null, data);
        assertTrue(r.getSuccess(), r.getMessage());
        assertEquals(Collections.singletonMap("c", "dflt42"), r.getData());
    }
}
