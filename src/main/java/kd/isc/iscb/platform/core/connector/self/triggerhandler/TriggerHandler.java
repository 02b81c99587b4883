/*
 * Common contract that the dispatcher calls with a trigger id and a values list.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

/**
 * 事件处理类
 *
 */
public interface TriggerHandler {
    Object handle(long triggerId, List<?> values);
}
