/*
 * Builds a RocketMqServer from the given server configuration record.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rocketmq.RocketMqServer;

/**
 * 外部RocketMQ的工厂，连接类型 ExternalRocket
 */
public class ExternalRocketFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		return new RocketMqServer(cfg);
	}
}
