package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;

/**
 * 外部Kafka的工厂，连接类型 ExternalKafka。
 * 本模块未携带Kafka客户端，创建服务器时报连接异常，提示该类型不可用。
 */
public class ExternalKafkaFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		String reason = "Kafka client (org.apache.kafka:kafka-clients) is not deployed with this module";
		throw ConnectorError.KAFKA_CONNECT_ERROR.create(new ClassNotFoundException("org.apache.kafka.clients.producer.KafkaProducer"),
				cfg.getString("name"), cfg.getString("number"), reason);
	}
}
