/*
 * Builds the data for a user-raised event from the caller's parameters, with the event record's
 * entity name as the source type. A $event_ext_info map among those parameters is read as chain
 * info and left out of the published data.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;

/**
 * 自定义事件（HubApiService.raiseEvent）：数据为调用者传入的参数
 */
public class UserDefinedEventLogBuilder extends AbstractEventLogBuilder {

    private final Map<String, Object> params;

    @SuppressWarnings("unchecked")
    public UserDefinedEventLogBuilder(DynamicObject userDefinedEvent, String action, List<EventRequest> requestList,
            Map<String, Object> params) {
        super(userDefinedEvent.getDataEntityType().getName(), userDefinedEvent.getString("number"),
                userDefinedEvent.getLong("id"), action, requestList);
        this.params = params;
        Object ext = params == null ? null : params.get("$event_ext_info");
        // Only a Map value is accepted; any other value leaves the chain info unset.
        if (ext instanceof Map) {
            this.extendInfo = new EventLogExtendInfo((Map<String, Object>) ext);
        }
    }

    @Override
    public Map<String, Object> constructRequestData() {
        // Copying first keeps the caller's map intact when the chain key is removed.
        Map<String, Object> data = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
        data.remove("$event_ext_info");
        return data;
    }
}
