/*
 * Builds an MqsServer from the given server configuration record.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.mqs.MqsServer;

/**
 * 外部华为MQS的工厂，连接类型 ExternalMqs
 */
public class ExternalMqsFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		return new MqsServer(cfg);
	}
}
