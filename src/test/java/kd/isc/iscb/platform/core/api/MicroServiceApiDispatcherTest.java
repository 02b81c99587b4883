/*
 * Tests MicroServiceApiDispatcher.execute against the "repeat" method of GreetService, registered
 * for cloud t4 and app demo. repeatApi builds an unsaved record with inputs name (string) and
 * times (integer) and output result (string). Each test changes one field, saves the record
 * through ApicFixture.save, and calls execute with that number, a null second argument and an
 * argument map. The tests check the returned value on success and, on failure, that the message
 * names the offending value.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.apic.ApicFixture;

/**
 * 微服务API经宿主 DispatchServiceHelper 调用业务应用（t4/demo）登记的微服务。
 */
public class MicroServiceApiDispatcherTest extends HostTestBase {

    static DynamicObject repeatApi() {
        DynamicObject api = ApicFixture.newApi("isc_apic_mservice", new String[] { "name:string", "times:integer" },
                new String[] { "result:string" });
        api.set("service_type", "biz");
        api.set("cloudid", "t4");
        api.set("appid", "demo");
        api.set("service_name", "GreetService");
        api.set("method", "repeat");
        return api;
    }

    /**
     * times is typed Object so the tests can pass "3", 1 and "many" to probe conversion to the
     * integer parameter.
     */
    static Map<String, Object> args(Object times) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("name", "ab");
        data.put("times", times);
        return data;
    }

    @Test
    public void invokesRegisteredMicroService() {
        String number = ApicFixture.save(repeatApi());
        // "ab" repeated for times "3" gives "ababab". A numeric string is accepted when
        // check_param_type is not set.
        ApiResult r = MicroServiceApiDispatcher.execute(number, null, args("3"));
        assertTrue(r.getSuccess(), r.getMessage());
        assertEquals("ababab", r.getData());
    }

    @Test
    public void refusesDisabledUnknownTypeAndMissingService() {
        // Each failure case starts from a fresh record and changes a single field, so each refusal
        // has one cause. The messages must name the API number, the unknown service type and the
        // missing service name in turn.
        DynamicObject disabled = repeatApi();
        disabled.set("enable", "0");
        ApiResult r = MicroServiceApiDispatcher.execute(ApicFixture.save(disabled), null, args(1));
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains(disabled.getString("number")), r.getMessage());

        DynamicObject other = repeatApi();
        other.set("service_type", "xyz");
        r = MicroServiceApiDispatcher.execute(ApicFixture.save(other), null, args(1));
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains("xyz"), r.getMessage());

        DynamicObject missing = repeatApi();
        missing.set("service_name", "NoSuchService");
        r = MicroServiceApiDispatcher.execute(ApicFixture.save(missing), null, args(1));
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains("NoSuchService"), r.getMessage());
    }

    @Test
    public void checksParamTypesWhenAsked() {
        DynamicObject api = repeatApi();
        // With type checking on, "many" cannot be read as the integer times, so the call fails and
        // the message names that parameter.
        api.set("check_param_type", true);
        ApiResult r = MicroServiceApiDispatcher.execute(ApicFixture.save(api), null, args("many"));
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains("times"), r.getMessage());
    }
}
