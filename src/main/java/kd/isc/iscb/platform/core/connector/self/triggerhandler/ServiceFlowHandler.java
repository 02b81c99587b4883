/*
 * Handles service flow triggers by passing the trigger id and values to
 * ServiceFlowGenerator.generate and returning its result.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;

/**
 * 服务编排事件触发处理类
 *
 */
public class ServiceFlowHandler implements TriggerHandler {
    @Override
    public Object handle(long triggerId, List<?> values) {
        return ServiceFlowGenerator.generate(triggerId, values);
    }
}
