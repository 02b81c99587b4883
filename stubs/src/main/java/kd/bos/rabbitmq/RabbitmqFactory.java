package kd.bos.rabbitmq;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.rabbitmq.RabbitmqFactory：按设置名交出宿主 RabbitMQ 的连接。
 * 设置名如 mq.server，取系统属性 mq.server 或环境变量 MQ_SERVER，值为 amqp URI，默认 amqp://guest:guest@127.0.0.1:5672/。
 */
public class RabbitmqFactory {

    public static Connection getConnection(String configKey) {
        String uri = System.getProperty(configKey);
        if (uri == null) {
            uri = System.getenv(configKey.replace('.', '_').toUpperCase());
        }
        if (uri == null || uri.trim().isEmpty()) {
            uri = "amqp://guest:guest@127.0.0.1:5672/";
        }
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(uri.trim());
            return factory.newConnection();
        } catch (Exception e) {
            throw new IllegalStateException("cannot connect to the host RabbitMQ (" + configKey + ")", e);
        }
    }
}
