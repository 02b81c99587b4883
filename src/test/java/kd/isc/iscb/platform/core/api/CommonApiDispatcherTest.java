/*
 * Checks that OpenAPI paths ending in PREFIX_NUMBER reach the matching integration API through
 * both the 1.x and the 2.0 dispatcher. Each test registers a path against a dispatcher class and
 * invokes it through OpenApiRegistry. It then inspects the status, data and message of the result
 * map. APIs come from ApicFixture or from the fixtures of the external and micro-service tests.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.OpenApiRegistry;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.apic.ApicFixture;

/**
 * 一个URL按前缀（PREFIX_NUMBER）分发到各类集成API（开放平台1.x 与 2.0）。
 */
public class CommonApiDispatcherTest extends HostTestBase {

    /**
     * Sends the single parameter a; the tests read the status, data and message entries of the
     * returned map.
     */
    private static Map<String, Object> call(String url, String a) {
        return OpenApiRegistry.invoke(url, Collections.<String, Object> singletonMap("a", a));
    }

    @Test
    public void prefixRoutesToScriptApiInBothVersions() {
        String number = ApicFixture.scriptApi("b = a + '!';", new String[] { "a:string" }, new String[] { "b:string" });
        // The script_ prefix selects the script API kind, and the rest of the segment is the API
        // number.
        String v1 = "/app/iscb/script_" + number;
        OpenApiRegistry.register(v1, CommonApiDispatcher.class.getName());
        // A full URL with host, /ierp/kapi and a query string still reaches the handler registered
        // for the bare path.
        Map<String, Object> r = call("http://127.0.0.1/ierp/kapi" + v1 + "?caller=t4", "x");
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals(Collections.singletonMap("b", "x!"), r.get("data"));

        String v2 = "/v2/iscb/script_" + number;
        OpenApiRegistry.register(v2, OpenApiVersion2Dispatcher.class.getName());
        r = call(v2, "y");
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals(Collections.singletonMap("b", "y!"), r.get("data"));
    }

    @Test
    public void badPrefixOrNumberFails() {
        OpenApiRegistry.register("/app/iscb/nounderscore", CommonApiDispatcher.class.getName());
        // A segment without an underscore cannot be split, and the failure message repeats the
        // path.
        Map<String, Object> r = call("/app/iscb/nounderscore", "x");
        assertEquals(Boolean.FALSE, r.get("status"));
        assertTrue(String.valueOf(r.get("message")).contains("/app/iscb/nounderscore"), String.valueOf(r));

        OpenApiRegistry.register("/app/iscb/bogus_x1", CommonApiDispatcher.class.getName());
        // bogus is not a known prefix, so the call fails.
        assertEquals(Boolean.FALSE, call("/app/iscb/bogus_x1", "x").get("status"));

        OpenApiRegistry.register("/v2/iscb/script_t4missing", OpenApiVersion2Dispatcher.class.getName());
        r = call("/v2/iscb/script_t4missing", "x");
        assertEquals(Boolean.FALSE, r.get("status"));
        // The prefix is valid but no API has number t4missing, which the message names.
        assertTrue(String.valueOf(r.get("message")).contains("t4missing"), String.valueOf(r));
    }

    @Test
    public void prefixesReachExternalAndMicroServiceApis() {
        String ex = ExternalApiDispatcherTest.greetApi();
        OpenApiRegistry.register("/app/iscb/ex_" + ex, CommonApiDispatcher.class.getName());
        Map<String, Object> r = OpenApiRegistry.invoke("/app/iscb/ex_" + ex, Collections.<String, Object> singletonMap("name", "v1"));
        assertEquals(Collections.singletonMap("greeting", "hello v1"), r.get("data"), String.valueOf(r));

        String ms = ApicFixture.save(MicroServiceApiDispatcherTest.repeatApi());
        OpenApiRegistry.register("/v2/iscb/mservice_" + ms, OpenApiVersion2Dispatcher.class.getName());
        // The mservice_ prefix routes to the micro-service API; args(2) is expected to produce
        // "abab".
        r = OpenApiRegistry.invoke("/v2/iscb/mservice_" + ms, MicroServiceApiDispatcherTest.args(2));
        assertEquals("abab", r.get("data"), String.valueOf(r));
    }

    @Test
    public void callerFromQueryStringReachesAuthorisation() {
        DynamicObject api = ApicFixture.newApi("isc_apic_script", new String[] { "a:string" }, new String[] { "b:string" });
        api.set("script_tag", "b = a;");
        // With auth_required set, the call fails authorisation. In each version, the message names
        // the caller taken from the query string.
        api.set("auth_required", "1");
        String number = ApicFixture.save(api);
        OpenApiRegistry.register("/app/iscb/script_" + number, CommonApiDispatcher.class.getName());
        OpenApiRegistry.register("/v2/iscb/script_" + number, OpenApiVersion2Dispatcher.class.getName());

        Map<String, Object> r = call("/app/iscb/script_" + number + "?caller=t4_v1_caller", "x");
        assertEquals(Boolean.FALSE, r.get("status"));
        assertTrue(String.valueOf(r.get("message")).contains("t4_v1_caller"), String.valueOf(r));
        r = call("/v2/iscb/script_" + number + "?caller=t4_v2_caller", "x");
        assertEquals(Boolean.FALSE, r.get("status"));
        assertTrue(String.valueOf(r.get("message")).contains("t4_v2_caller"), String.valueOf(r));
    }

    @Test
    public void scriptSeesTheOpenApiRequest() {
        String number = ApicFixture.scriptApi("b = a + #request.requestURL;", new String[] { "a:string" },
                new String[] { "b:string" });
        String v1 = "/app/iscb/script_" + number;
        OpenApiRegistry.register(v1, CommonApiDispatcher.class.getName());
        Map<String, Object> r = call(v1, "u=");
        // #request.requestURL is the called path, so the output is "u=" followed by v1.
        assertEquals(Collections.singletonMap("b", "u=" + v1), r.get("data"), String.valueOf(r));
    }
}
