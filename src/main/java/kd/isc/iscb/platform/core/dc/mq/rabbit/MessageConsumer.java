/*
 * RabbitMQ consumer that hands each delivery body to the MessageReceiver and acknowledges it
 * manually: basicAck after a successful handle, and basicNack with requeue when handling throws.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import java.io.IOException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

/**
 * RabbitMQ队列的消费者：把收到的消息交给接收器保存并处理，成功后确认，失败则退回队列
 */
public class MessageConsumer extends DefaultConsumer {
	private static final Log logger = LogFactory.getLog(MessageConsumer.class);

	private final MessageReceiver receiver;

	public MessageConsumer(Channel channel, MessageReceiver receiver) {
		super(channel);
		this.receiver = receiver;
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {
		long tag = envelope.getDeliveryTag();
		try {
			receiver.handleMessage(body);
		} catch (Throwable e) {
			logger.warn("failed to handle message. consumerTag = " + consumerTag + ", deliveryTag = " + tag, e);
			// multiple=false rejects only this delivery, and requeue=true puts it back on the
			// queue for another attempt.
			getChannel().basicNack(tag, false, true);
			return;
		}
		// The ack sits after the try, so an IOException from basicAck is not caught and turned
		// into a nack of a message that was already handled.
		getChannel().basicAck(tag, false);
	}
}
