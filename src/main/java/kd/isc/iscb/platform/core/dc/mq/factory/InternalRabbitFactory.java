/*
 * Builds an InternalRabbitServer for the platform's internal queue from the given configuration.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rabbit.internal.InternalRabbitServer;

/**
 * 平台内部消息队列（苍穹MQ）的工厂，连接类型 InternalRabbit
 */
public class InternalRabbitFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		return new InternalRabbitServer(cfg);
	}
}
