/*
 * Verifies calling a script API on events: a trigger record links the API and an optional format
 * script, and list data yields one call per item.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;

/**
 * 按事件调用API（事件经 EventDispatcher 到 ApiEventTriggerUtil）——数据经格式化脚本成为API参数；数据为列表时逐项调用。
 */
public class ApiEventTriggerUtilTest extends HostTestBase {

    /**
     * Saves an enabled event trigger for the given script API and returns its generated ID; the
     * nanoTime suffix keeps numbers distinct.
     */
    static long trigger(long apiId, String formatScript) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_call_api_by_evt");
        t.set("number", "t3evt" + System.nanoTime());
        t.set("enable", "1");
        t.set("api_type", "isc_apic_script");
        t.set("api_id", apiId);
        t.set("format_script", formatScript);
        SaveServiceHelper.save(new DynamicObject[] { t });
        return t.getLong("id");
    }

    @Test
    public void eventDataCallsApiOncePerItem() {
        long apiId = ApiTimerTriggerUtilTest.scriptApi("r = a + '!';");
        // Without a format script, the data map's key a becomes the parameter, so the script
        // returns "x!".
        Object one = ApiEventTriggerUtil.invoke(trigger(apiId, null), Collections.singletonMap("a", "x"));
        assertEquals("x!", one);

        List<?> many = (List<?>) EventDispatcher.dispatch("APITrigger", trigger(apiId, null),
                Arrays.asList(Collections.singletonMap("a", "p"), Collections.singletonMap("a", "q")));
        assertEquals(2, many.size());
        assertEquals("q!", many.get(1));
        // Three log rows in state S: one direct call plus one per list item.
        assertEquals(3, ApiTimerTriggerUtilTest.logs(apiId, "S"));
    }

    @Test
    public void formatScriptShapesTheParameters() {
        long apiId = ApiTimerTriggerUtilTest.scriptApi("r = a + '?';");
        // The format script builds {a: "c1"} from the data's code field, giving "c1?".
        Object r = ApiEventTriggerUtil.invoke(trigger(apiId, "{a: data.code}"), Collections.singletonMap("code", "c1"));
        assertEquals("c1?", r);
    }
}
