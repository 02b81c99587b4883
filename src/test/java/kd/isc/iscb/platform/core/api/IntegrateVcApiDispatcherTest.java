/*
 * Tests the value-conversion API, which the host reaches through WebApiContext. api saves an
 * isc_apic_by_vc record linked to a conversion rule with a given enable flag. call puts vc_api_num
 * in the query string and the raw value under "value", then calls doCustomService directly. The
 * test maps "k1" to "V1" through an enabled API, then expects a disabled API on the same rule to
 * fail with its number in the message.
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
import kd.bos.entity.api.WebApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 值转换API（宿主以 WebApiContext 调用）：按API编码找到规则并转换传入的值；禁用的API拒绝访问。
 */
public class IntegrateVcApiDispatcherTest extends HostTestBase {

    static String api(DcFixture f, DynamicObject rule, String enable) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_vc");
        // The enable flag ends the number, so the enabled and disabled records of one fixture get
        // distinct numbers: tag_V1 and tag_V0.
        String number = f.tag + "_V" + enable;
        api.set("number", number);
        api.set("name", number);
        api.set("enable", enable);
        api.set("value_conver_rule", rule);
        SaveServiceHelper.save(new DynamicObject[] { api });
        return number;
    }

    static ApiResult call(String apiNumber, String value) {
        WebApiContext ctx = new WebApiContext();
        Map<String, Object> query = new LinkedHashMap<String, Object>();
        query.put("vc_api_num", apiNumber);
        ctx.setQueryString(query);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("value", value);
        ctx.setData(data);
        // Calls the dispatcher object directly, so no registry lookup is involved.
        return new IntegrateVcApiDispatcher().doCustomService(ctx);
    }

    @Test
    public void convertsValueByRuleOfTheApi() {
        DcFixture f = new DcFixture();
        DynamicObject rule = f.rule("M", "mapping", null);
        DcFixture.mappingData(rule, "k1", "V1");
        ApiResult r = call(api(f, rule, "1"), "k1");
        assertTrue(r.getSuccess(), r.getMessage());
        assertEquals("V1", r.getData());

        // Same rule, and only enable differs, so the failure can only come from the flag.
        String disabled = api(f, rule, "0");
        r = call(disabled, "k1");
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage().contains(disabled), r.getMessage());
    }
}
