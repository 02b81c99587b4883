/*
 * Callback for an asynchronous RocketMQ send that writes the outcome into one PublishedMessage:
 * SEND_OK marks it successful, and any other send status or an exception marks it failed.
 */
package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.except.IscBizException;

/**
 * RocketMQ异步发送的回调：按发送结果回写消息的发布状态
 */
public class RocketSendCallback implements SendCallback {
	private static final Log logger = LogFactory.getLog(RocketSendCallback.class);

	private final PublishedMessage msg;

	public RocketSendCallback(PublishedMessage msg) {
		this.msg = msg;
	}

	@Override
	public void onSuccess(SendResult result) {
		try {
			// onSuccess means the broker answered, but statuses such as the flush or slave
			// timeouts are not SEND_OK; they count as failures, with the SendResult text as the
			// reason.
			if (result.getSendStatus() == SendStatus.SEND_OK) {
				msg.setSuccess();
			} else {
				msg.setFailed(new IscBizException(result.toString()));
			}
		} catch (Throwable e) {
			logger.warn("onSuccess failed to update message state. id=" + msg.getId(), e);
		}
	}

	@Override
	public void onException(Throwable error) {
		try {
			msg.setFailed(error);
		} catch (Throwable e) {
			logger.warn("onException failed to update message state. id=" + msg.getId(), e);
		}
	}
}
