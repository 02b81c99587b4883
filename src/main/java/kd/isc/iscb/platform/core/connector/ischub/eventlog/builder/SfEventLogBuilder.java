/*
 * Builds the data published for a service-flow event by reloading the flow instance by the
 * runtime's id and the flow definition by the event source id. The map combines the instance's
 * base info, its related flow, creator and modifier, its state and times, the current value of
 * each declared flow variable, and any error message.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 服务流程的事件（结束/失败/撤销）：数据为流程实例、流程定义及流程变量
 */
public class SfEventLogBuilder extends AbstractEventLogBuilder {

    private final FlowRuntime runtime;

    public SfEventLogBuilder(String flowDefNumber, long flowDefId, String action, FlowRuntime runtime,
            List<EventRequest> requestList) {
        super(ResourceType.isc_service_flow.name(), flowDefNumber, flowDefId, action, requestList);
        this.runtime = runtime;
    }

    @Override
    public Map<String, Object> constructRequestData() {
        DynamicObject inst = BusinessDataServiceHelper.loadSingle(D.l(runtime.getId()), "isc_sf_proc_inst");
        Map<String, Object> data = getBaseInfo(inst);
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(evtSchemaId, "isc_service_flow");
        data.put("flow", getBaseInfo(flow));
        // flow is the definition loaded by event source id, while flow_r comes from the reference
        // held on the instance itself.
        data.put("flow_r", getBaseInfo(inst.getDynamicObject("flow")));
        data.put("creator", getBaseInfo(inst.getDynamicObject("creator")));
        data.put("modifier", getBaseInfo(inst.getDynamicObject("modifier")));
        data.put("state", inst.getString("state"));
        data.put("created_time", inst.get("created_time"));
        data.put("modified_time", inst.get("modified_time"));
        data.put("$params", getParams(flow));
        String error = inst.getString("error_message");
        if (error != null) {
            // Both error keys hold the same message, since only the stored text is available here.
            data.put("$error", error);
            data.put("$error_tag", error);
        }
        return data;
    }

    /** 流程变量的值（变量定义见流程的 variables 分录） */
    private Map<String, Object> getParams(DynamicObject flow) {
        Map<String, Object> params = new HashMap<String, Object>();
        for (DynamicObject variable : flow.getDynamicObjectCollection("variables")) {
            String name = D.s(variable.get("var_name"));
            // Entries without a usable name are skipped; each of the others maps the name to the
            // runtime's current value.
            if (name != null) {
                params.put(name, runtime.get(name));
            }
        }
        return params;
    }
}
