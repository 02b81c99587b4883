/*
 * Builds a MessageQueueServer from its config record. By default a factory reports no
 * custom-parameter support and an empty default config.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface MessageQueueServerFactory {
	
	public MessageQueueServer create(DynamicObject cfg);
	
	default public boolean supportCustomParam(){
		return false;
	}
	
	default public Map<String, Object> getDefaultConfig() {
		return Collections.emptyMap();
	}
}
