/*
 * Adapts MQS client callbacks to the shared MessageReceiver: the body of each message goes to the
 * receiver, and the returned status tells the client either to drop the message or to deliver it
 * again later.
 */
package kd.isc.iscb.platform.core.dc.mq.mqs;

import com.huawei.it.eip.ump.client.listener.ConsumeStatus;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.message.Message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

/**
 * 华为MQS的消息监听：把收到的消息交给接收器保存并处理，失败则稍后重投
 */
public class MqsMessageListener implements MessageListener {
	private static final Log logger = LogFactory.getLog(MqsMessageListener.class);

	private final MessageReceiver receiver;

	public MqsMessageListener(MessageReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public ConsumeStatus consume(Message message) {
		try {
			receiver.handleMessage(message.getBody());
			return ConsumeStatus.CONSUME_SUCCESS;
		} catch (Throwable e) {
			logger.warn("failed to handle message. businessId = " + message.getBusinessId(), e);
			return ConsumeStatus.RECONSUME_LATER;
		}
	}
}
