/*
 * Publishes entity events for a trigger by passing its values to EntityEventPublisher.publish.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.dc.mq.EntityEventPublisher;

public class EntityEventPublishHandler implements TriggerHandler {
    @Override
    public Object handle(long triggerId, List<?> values) {
        // Returns the publisher's result.
        return EntityEventPublisher.publish(triggerId, values);
    }
}
