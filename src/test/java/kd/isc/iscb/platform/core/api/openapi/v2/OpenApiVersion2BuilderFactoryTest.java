/*
 * Tests OpenApiVersion2BuilderFactory, which picks a builder for an API record and publishes it as
 * an openapi_customapi. For a service flow API the saved service is named "sf_" plus the API
 * number, with body parameter a, method route and a /v2/iscb/route/ URL. A script API, which lacks
 * the service flow fields, also publishes and runs. A plain isc_service_flow record is rejected
 * when a builder is requested.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.OpenApiRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.apic.ApicFixture;
import kd.isc.iscb.platform.core.sf.SfApiFixture;

/**
 * 集成API发布为开放平台2.0 API（openapi_customapi），发布的URL经 OpenApiVersion2Dispatcher 执行服务流程。
 */
public class OpenApiVersion2BuilderFactoryTest extends HostTestBase {

    @Test
    public void publishedUrlRunsServiceFlow() {
        DynamicObject api = SfApiFixture.create(false);
        OpenApiVersion2BuilderFactory.getBuilder(api).buildApiServiceAndSave(api);

        String number = "sf_" + api.getString("number");
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("openapi_customapi",
                new QFilter[] { new QFilter("number", "=", number) });
        // The first body entry is the flow's input parameter a.
        assertEquals("a", svc.getDynamicObjectCollection("bodyentryentity").get(0).getString("paramname"));
        assertEquals("/v2/iscb/route/" + number, svc.getString("urlformat"));
        assertEquals("route", svc.getString("methodname"));

        // Service flow results are nested under "output", so y comes back as b = "y!".
        Map<String, Object> r = OpenApiRegistry.invoke(svc.getString("urlformat"), Collections.<String, Object> singletonMap("a", "y"));
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals("y!", ((Map<?, ?>) ((Map<?, ?>) r.get("data")).get("output")).get("b"));
    }

    /** 脚本API没有服务流程API的 namespace 等属性，也能发布并经发布的URL执行 */
    @Test
    public void publishedUrlRunsScriptApi() {
        String number = ApicFixture.scriptApi("b = a + '!';", new String[] { "a:string" }, new String[] { "b:string" });
        DynamicObject api = BusinessDataServiceHelper.loadSingle("isc_apic_script", new QFilter[] { new QFilter("number", "=", number) });
        // The builder returns the saved service record, whose urlformat is used directly.
        DynamicObject svc = OpenApiVersion2BuilderFactory.getBuilder(api).buildApiServiceAndSave(api);
        Map<String, Object> r = OpenApiRegistry.invoke(svc.getString("urlformat"), Collections.<String, Object> singletonMap("a", "s"));
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        // Script API results are flat, so b is read straight from "data" and not from "output".
        assertEquals("s!", ((Map<?, ?>) r.get("data")).get("b"));
    }

    @Test
    public void rejectsEntityThatCannotBePublished() {
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
        // The exception is thrown by getBuilder itself, before any build or save.
        assertThrows(UnsupportedOperationException.class, () -> OpenApiVersion2BuilderFactory.getBuilder(other));
    }
}
