/*
 * Concurrent RocketMQ listener that passes each message body in the batch to the MessageReceiver,
 * in list order, and reports one outcome for the whole batch to the client.
 */
package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

/**
 * RocketMQ的消息监听：把收到的消息交给接收器保存并处理，失败则稍后重投
 */
public class RocketMessageListener implements MessageListenerConcurrently {
	private static final Log logger = LogFactory.getLog(RocketMessageListener.class);

	private final MessageReceiver receiver;

	public RocketMessageListener(MessageReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
		for (MessageExt msg : msgs) {
			try {
				receiver.handleMessage(msg.getBody());
			} catch (Throwable e) {
				logger.warn("failed to handle message. msgId = " + msg.getMsgId(), e);
				// A single failure returns RECONSUME_LATER for the batch as a whole, and the
				// messages after it are not handled in this call.
				return ConsumeConcurrentlyStatus.RECONSUME_LATER;
			}
		}
		// Reached only when every message in msgs was handled without throwing; an empty list also
		// ends here.
		return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
	}
}
