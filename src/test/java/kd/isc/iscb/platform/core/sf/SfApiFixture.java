/*
 * Builds a service flow API row for a freshly saved and released simpleFlow, so the API's flow
 * turns input a into a!. asyn chooses asynchronous calling, and the saved row is reloaded so
 * callers get its stored values.
 */
package kd.isc.iscb.platform.core.sf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：服务流程API（isc_apic_by_sf），指向一个已发布的 a->b 流程（b = a + '!'）。
 */
public class SfApiFixture {

    public static DynamicObject create(boolean asyn) {
        SfFixture f = ServiceFlowHelperTest.simpleFlow();
        long flowId = f.save();
        ServiceFlowHelper.release(f.number);
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_sf");
        api.set("number", "api" + f.number);
        api.set("name", "api" + f.number);
        api.set("enable", "1");
        api.set("status", "C");
        api.set("service_flow_id", flowId);
        api.set("asyn", asyn);
        SaveServiceHelper.save(new DynamicObject[] { api });
        return BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_by_sf");
    }
}
