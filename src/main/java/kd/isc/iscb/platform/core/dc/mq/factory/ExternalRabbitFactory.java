/*
 * Turns a server configuration into a RabbitMQ client ConnectionFactory and wraps it, with the
 * configuration, in a RabbitMQ server object. Host, port, credentials and virtual host are set
 * only when present, and automatic recovery is always on. The factory also offers custom
 * parameters, with defaults for exchange, routing key and existQueue.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rabbitmq.client.ConnectionFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rabbit.RabbitMQ;
import kd.isc.iscb.util.dt.D;

/**
 * 外部RabbitMQ的工厂，连接类型 ExternalRabbit。
 * 服务器地址 bootstrap_servers 形如 host:port；虚拟主机为 $PLATFORM 时使用平台自身的RabbitMQ连接。
 */
public class ExternalRabbitFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		ConnectionFactory factory = new ConnectionFactory();
		String server = D.s(cfg.get("bootstrap_servers"));
		if (server != null) {
			// 只取第一个地址
			String address = server.replace(" ", "").split("[,;]")[0];
			int i = address.lastIndexOf(':');
			if (i > 0) {
				factory.setHost(address.substring(0, i));
				factory.setPort(D.i(address.substring(i + 1)));
			} else {
				factory.setHost(address);
			}
		}
		String user = D.s(cfg.get("user"));
		if (user != null) {
			// The password is set only together with a user.
			factory.setUsername(user);
			factory.setPassword(D.s(cfg.get("password")));
		}
		String virtualHost = D.s(cfg.get("virtual_host"));
		if (virtualHost != null) {
			factory.setVirtualHost(virtualHost);
		}
		factory.setAutomaticRecoveryEnabled(true);
		return new RabbitMQ(factory, cfg);
	}

	@Override
	public boolean supportCustomParam() {
		return true;
	}

	/** 自定义参数的默认值：交换机、路由键、队列是否已存在 */
	@Override
	public Map<String, Object> getDefaultConfig() {
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("exchange", "exchangeName");
		config.put("routingKey", "routingKey");
		config.put("existQueue", false);
		return config;
	}
}
