/*
 * Builds a KafkaServer from an ExternalKafka server configuration; the server tests its connection
 * while being built.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaServer;

/**
 * 外部Kafka的工厂，连接类型 ExternalKafka
 */
public class ExternalKafkaFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		return new KafkaServer(cfg);
	}
}
