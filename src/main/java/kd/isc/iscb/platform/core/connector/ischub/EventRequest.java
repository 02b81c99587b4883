/*
 * Holds, in final fields, one subscription: which trigger fires, for which event names, and which
 * data fields it wants. The binding cache builds these and files each one under every event it
 * lists.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.List;

/**
 * 一个方案对Hub事件源某事件的订阅（来自 isc_res_evt_bnd）：事件发生时为它创建一条事件日志并触发该方案
 */
public class EventRequest {

    private final String triggerType;
    private final long triggerId;
    private final List<String> events;
    private final Object requiredFields;

    public EventRequest(String triggerType, long triggerId, List<String> events, Object requiredFields) {
        this.triggerType = triggerType;
        this.triggerId = triggerId;
        this.events = events;
        this.requiredFields = requiredFields;
    }

    /** 被触发方案的元数据类型，如 isc_data_copy_trigger */
    public String getTriggerType() {
        return triggerType;
    }

    public long getTriggerId() {
        return triggerId;
    }

    public List<String> getEvents() {
        return events;
    }

    /** 需要的字段（Map，值为 Map 表示下级结构）；为空表示要全部数据 */
    public Object getRequiredFields() {
        return requiredFields;
    }

    @Override
    public String toString() {
        // Prints as type(id)[events], for example isc_data_copy_trigger(42)[save, audit], which
        // suits log messages.
        return triggerType + "(" + triggerId + ")" + events;
    }
}
