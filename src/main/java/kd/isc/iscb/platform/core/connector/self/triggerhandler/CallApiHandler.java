/*
 * Routes an API event trigger to ApiEventTriggerUtil.invoke and returns its result unchanged.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;

/**
 * API事件触发处理类
 *
 */
public class CallApiHandler implements TriggerHandler {
    @Override
    public Object handle(long triggerId, List<?> values) {
        // The value list is forwarded as received.
        return ApiEventTriggerUtil.invoke(triggerId, values);
    }
}
