package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.apic.ApicFixture;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 外部系统API调用数据源（本系统连接）提供的服务 xapi://云.应用.服务.方法。
 */
public class ExternalApiDispatcherTest extends HostTestBase {

    /**
     * Builds and saves an API with input name and output greeting, bound to the GreetService xapi
     * service, and returns its number; CommonApiDispatcherTest reuses it.
     */
    public static String greetApi() {
        DynamicObject api = ApicFixture.newApi("isc_apic_for_external_api", new String[] { "name:string" },
                new String[] { "greeting:string" });
        api.set("group", new DcFixture().dataSource("X", "self"));
        api.set("service", "xapi://t4.demo.GreetService.greet");
        return ApicFixture.save(api);
    }

    @Test
    public void callsServiceOfDataSource() {
        ApiResult r = ExternalApiDispatcher.INSTANCE.handleRequest(greetApi(), null,
                new HashMap<String, Object>(Collections.singletonMap("name", "t4")));
        // The service greets the name parameter, so "t4" yields "hello t4".
        assertTrue(r.getSuccess(), r.getMessage());
        assertEquals(Collections.singletonMap("greeting", "hello t4"), r.getData());
    }

    @Test
    public void refusesDisabledApiAndServiceOutsideTheHost() {
        DynamicObject off = ApicFixture.newApi("isc_apic_for_external_api", new String[] { "name:string" }, new String[0]);
        off.set("enable", "0");
        off.set("group", new DcFixture().dataSource("Y", "self"));
        off.set("service", "xapi://t4.demo.GreetService.greet");
        ApiResult r = ExternalApiDispatcher.INSTANCE.handleRequest(ApicFixture.save(off), null, new HashMap<String, Object>());
        // enable is "0", so the request fails even though the service is valid.
        assertFalse(r.getSuccess());

        DynamicObject bad = ApicFixture.newApi("isc_apic_for_external_api", new String[] { "name:string" }, new String[0]);
        bad.set("group", new DcFixture().dataSource("Z", "self"));
        bad.set("service", "http://127.0.0.1:1/x");
        r = ExternalApiDispatcher.INSTANCE.handleRequest(ApicFixture.save(bad), null,
                new HashMap<String, Object>(Collections.singletonMap("name", "t4")));
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains("http://127.0.0.1:1/x"), r.getMessage());
    }
}
