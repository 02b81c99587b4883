/*
 * Publishes a service flow API as an OpenAPI 1.x open_apiservice record, then runs the flow
 * through the published URL. The saved service number is "sf_" plus the API number. Its urlformat
 * is "/app/iscb/" plus that service number, and its plugin names CommonApiDispatcher. Invoking the
 * URL with a = "x" must return output b = "x!".
 */
package kd.isc.iscb.platform.core.api.openapi.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.OpenApiRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.sf.SfApiFixture;

/**
 * 集成API发布为开放平台1.x API（open_apiservice），发布的URL经 CommonApiDispatcher 执行服务流程。
 */
public class OpenApiVersion1BuilderTest extends HostTestBase {

    @Test
    public void publishedUrlRunsServiceFlow() {
        DynamicObject api = SfApiFixture.create(false);
        new OpenApiVersion1Builder().buildApiServiceAndSave(api);

        // The service number is derived from the API number by the "sf_" prefix, for example API
        // "n1" gives "sf_n1" and URL "/app/iscb/sf_n1".
        String number = "sf_" + api.getString("number");
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "number,urlformat,enable,plugin",
                new QFilter[] { new QFilter("number", "=", number) });
        assertEquals("/app/iscb/" + number, svc.getString("urlformat"));
        assertTrue(svc.getString("plugin").contains("CommonApiDispatcher"));

        // The stored urlformat is used as the invoke path, so the test follows whatever URL was
        // published.
        Map<String, Object> r = OpenApiRegistry.invoke(svc.getString("urlformat"), Collections.<String, Object> singletonMap("a", "x"));
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals("x!", ((Map<?, ?>) ((Map<?, ?>) r.get("data")).get("output")).get("b"));
    }
}
