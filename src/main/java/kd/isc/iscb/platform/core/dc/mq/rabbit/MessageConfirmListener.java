/*
 * Tracks RabbitMQ publisher confirms per publish sequence number and settles each PublishedMessage
 * once both sides are known. The publisher calls monitor before basicPublish, then commit once the
 * publish has returned, or rollback if it threw. The broker's ack or nack arrives through
 * handleAck or handleNack. A message is marked successful or failed only when it is both committed
 * and confirmed, in whichever order those happen, and is then removed from the pending map.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.rabbitmq.client.ConfirmListener;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 发布通道的确认监听：按发布序号跟踪消息，发送成功且服务器确认（ack）后置为成功，否认（nack）或发送失败时置为失败
 */
public class MessageConfirmListener implements ConfirmListener {
	private static final Log logger = LogFactory.getLog(MessageConfirmListener.class);

	/**
	 * Kept sorted by tag so that a multiple=true confirm can take every tag up to deliveryTag as
	 * one head view.
	 */
	private final ConcurrentNavigableMap<Long, Item> pending = new ConcurrentSkipListMap<>();

	private static final class Item {
		private final PublishedMessage msg;
		/** 已发送（basicPublish 已返回） */
		private boolean sent;
		/** 服务器的确认结果，未确认时为 null */
		private Boolean ack;

		private Item(PublishedMessage msg) {
			this.msg = msg;
		}
	}

	/** 发送前登记 */
	public void monitor(long tag, PublishedMessage msg) {
		pending.put(tag, new Item(msg));
	}

	/** 已发送，等待（或已收到）服务器确认 */
	public synchronized void commit(long tag) {
		Item item = pending.get(tag);
		if (item != null) {
			item.sent = true;
			// The broker may confirm before commit runs, so a result that is already stored is
			// applied here.
			if (item.ack != null) {
				complete(tag, item);
			}
		}
	}

	/** 发送失败 */
	public void rollback(long tag) {
		Item item = pending.remove(tag);
		if (item != null) {
			setState(item.msg, false);
		}
	}

	@Override
	public void handleAck(long deliveryTag, boolean multiple) {
		confirm(deliveryTag, multiple, true);
	}

	@Override
	public void handleNack(long deliveryTag, boolean multiple) {
		confirm(deliveryTag, multiple, false);
	}

	private synchronized void confirm(long deliveryTag, boolean multiple, boolean ack) {
		// Example: with pending tags 3, 4 and 5, ack(4, multiple=true) selects 3 and 4, while
		// multiple=false selects only tag 4, or nothing if 4 is unknown.
		Map<Long, Item> items = multiple ? pending.headMap(deliveryTag, true) : pending.subMap(deliveryTag, true, deliveryTag, true);
		Iterator<Map.Entry<Long, Item>> it = items.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Item> e = it.next();
			Item item = e.getValue();
			item.ack = ack;
			// Items not yet sent keep the recorded ack and wait for commit, which settles them.
			if (item.sent) {
				// complete removes the entry from the backing map during iteration; skip-list
				// views have weakly consistent iterators, so this does not throw.
				complete(e.getKey(), item);
			}
		}
	}

	private void complete(long tag, Item item) {
		pending.remove(tag);
		setState(item.msg, item.ack);
	}

	private void setState(PublishedMessage msg, boolean success) {
		// Errors while writing the state are only logged, so one failing message does not stop the
		// other confirms in the same batch.
		try {
			if (success) {
				msg.setSuccess();
			} else {
				msg.setFailed(new IscBizException(String.format(ResManager.loadKDString("消息（%s）发布失败，未得到RabbitMQ服务器的确认。",
						"MessageConfirmListener_0", "isc-iscb-platform-core"), msg.getId())));
			}
		} catch (Throwable e) {
			logger.warn("failed to update message state. id = " + msg.getId(), e);
		}
	}
}
