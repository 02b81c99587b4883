/*
 * Implements the message-queue interface over RabbitMQ with one shared Connection for publishing
 * and consuming. That connection comes from the platform's RabbitmqFactory when the virtual host
 * equals SPECIAL_TAG and otherwise from the given ConnectionFactory; whenever it is found closed,
 * a new one is opened from the factory. Each subscribed topic gets its own channel, which may
 * declare a durable direct exchange, a durable queue named after the topic and a binding, and then
 * consumes with manual acknowledgement. Publishing goes through a per-topic Publisher pool of at
 * most five confirm-mode channels, each paired with a MessageConfirmListener. An optional JSON
 * customParam can set the exchange or routing key, or state that the queue already exists.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class RabbitMQ implements MessageQueueServer {

	private static Log logger = LogFactory.getLog(MessageConsumer.class);

	/**
	 * 定义用于和星瀚rabbitMQ交互的vitualHost
	 */
	public static final String SPECIAL_TAG = "$PLATFORM";

	/**
	 * Read without locking in getPubChannel; written only inside the synchronized
	 * createPubChannel.
	 */
	private Map<String, Publisher> publishers = new ReadLockFreeMap<String, Publisher>();
	/**
	 * One consuming channel per topic string; every access happens inside a synchronized method.
	 */
	private Map<String, Channel> consumers = new HashMap<String, Channel>();
	private ConnectionFactory factory;
	private Connection cn;
	private DynamicObject cfg;
	/**
	 * Default exchange used when customParam names none.
	 */
	private static final String EXCHANGE_NAME = "exchangeName";

	public RabbitMQ(ConnectionFactory factory, DynamicObject cfg) {
		this.factory = factory;

		String virtualHost = factory.getVirtualHost();
		// This virtual host makes the server reuse the platform's own "mq.server" connection
		// instead of opening one from the factory.
		if (SPECIAL_TAG.equals(virtualHost)) {
			cn = RabbitmqFactory.getConnection("mq.server");
		} else {
			try {
				cn = factory.newConnection();
			} catch (IOException | TimeoutException e) {
				// Uses the constructor argument, since the cfg field is only set after the
				// connection is made.
				String name = cfg.getString("name");
				String number = cfg.getString("number");
				throw ConnectorError.RABBIT_CONNECT_ERROR.create(e,
						new String[] { name, number, StringUtil.getMessage(e) });
			}
		}

		this.cfg = cfg;
	}

	@Override
	public DynamicObject getConfig() {
		return cfg;
	}

	@Override
	public long getId() {
		return D.l(cfg.getPkValue());
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver) {
		// A repeated subscription is rejected and the existing channel stays in place.
		if (consumers.containsKey(topic)) {
			throw ConnectorError.TOPIC_SUBSCRIBED.create(new String[] { topic });
		}
		try {
			Channel ch = innerCreateConsumerChannel(topic, receiver, null);
			consumers.put(topic, ch);
		} catch (IOException | TimeoutException e) {
			// Setup errors already wrapped by initConsumerChannel pass through; only raw IO or
			// timeout errors are wrapped here.
			throw handleError(e);
		}
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver, String customParam) {
		if (consumers.containsKey(topic)) {
			throw ConnectorError.TOPIC_SUBSCRIBED.create(new String[] { topic });
		}
		try {
			Channel ch = innerCreateConsumerChannel(topic, receiver, customParam);
			consumers.put(topic, ch);
		} catch (IOException | TimeoutException e) {
			throw handleError(e);
		}
	}

	private IscBizException handleError(Throwable e) {
		String name = cfg.getString("name");
		String number = cfg.getString("number");
		return ConnectorError.RABBIT_CONNECT_ERROR.create(e, new String[] { name, number, e.getMessage() });
	}

	@Override
	public synchronized void detachListeners() {
		Iterator<Map.Entry<String, Channel>> it = consumers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Channel> e = it.next();
			// Removed before closing, so a channel whose close throws is still dropped and the
			// rest are still closed.
			it.remove();
			Channel channel = e.getValue();
			try {
				channel.close();
			} catch (Throwable err) {
				logger.warn("failed to close channel. channel = " + channel, err);
			}
		}
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		Publisher p = getPubChannel(topic, null);
		p.send(msg);
	}

	@Override
	public void publish(String topic, PublishedMessage msg, String customParam) {
		// customParam only matters when this call creates the topic's Publisher; later calls reuse
		// the cached pool whatever they pass.
		Publisher p = getPubChannel(topic, customParam);
		p.send(msg);
	}

	private Publisher getPubChannel(String topic, String customParam) {
		Publisher p = publishers.get(topic);
		if (p != null) {
			return p;
		}
		return createPubChannel(topic, customParam);
	}

	private synchronized Publisher createPubChannel(String topic, String customParam) {
		// Checked again under the lock so racing callers on one new topic share a single
		// Publisher.
		Publisher p = publishers.get(topic);
		if (p == null) {
			// The inner ChannelFactory lets the static Publisher open channels on this server's
			// shared connection.
			p = new Publisher(topic, new ChannelFactory(), customParam);
			publishers.put(topic, p);
		}
		return p;
	}

	private Channel innerCreatePublisherChannel(String topic, MessageConfirmListener listener, String customParam)
			throws IOException, TimeoutException {
		Channel ch = preparePubConnection().createChannel();
		initPublisherChannel(ch, topic, listener, customParam);
		return ch;
	}

	private Channel innerCreateConsumerChannel(String topic, MessageReceiver receiver, String customParam)
			throws IOException, TimeoutException {
		Channel ch = prepareSubConnection().createChannel();
		initConsumerChannel(ch, topic, receiver, customParam);
		return ch;
	}

	private Connection preparePubConnection() throws IOException, TimeoutException {
		// A replacement connection always comes from the factory, including when the first one
		// came from the platform, and it replaces the connection used by both sides.
		if (cn == null || !cn.isOpen()) {
			cn = factory.newConnection();
		}
		return cn;
	}

	private Connection prepareSubConnection() throws IOException, TimeoutException {
		if (cn == null || !cn.isOpen()) {
			cn = factory.newConnection();
		}
		return cn;
	}

	private void initPublisherChannel(Channel ch, String topic, MessageConfirmListener listener, String customParam)
			throws IOException, TimeoutException {
		try {
			// A null map means no parameters, so the exchange, queue and binding are declared with
			// the defaults.
			Map<String, Object> configMap = (Map<String, Object>) Json.toObject(customParam);
			if (!existQueue(configMap)) {
				String exchange = getExchangeName(configMap);
				String routingKey = getRoutingKey(configMap);
				// With no parameters this declares exchange "exchangeName" and binds the queue
				// named after the topic with routing key "routingKey"; the queue is durable, not
				// exclusive and not auto-deleted.
				ch.exchangeDeclare(exchange, "direct", true);
				ch.queueDeclare(topic, true, false, false, null);
				ch.queueBind(topic, exchange, routingKey);
			}

			// Confirm mode makes the broker acknowledge each publish by sequence number, which the
			// listener tracks.
			ch.confirmSelect();
			ch.addConfirmListener(listener);
		} catch (Throwable e) {
			// Any failure closes the channel so it is not leaked, then is rethrown as a connector
			// error.
			ch.close();
			throw handleError(e);
		}
	}

	private void initConsumerChannel(Channel ch, String topic, MessageReceiver receiver, String customParam)
			throws IOException, TimeoutException {
		try {
			Map<String, Object> configMap = (Map<String, Object>) Json.toObject(customParam);
			if (!existQueue(configMap)) {
				String exchange = getExchangeName(configMap);
				String routingKey = getRoutingKey(configMap);
				ch.exchangeDeclare(exchange, "direct", true);
				ch.queueDeclare(topic, true, false, false, null);
				ch.queueBind(topic, exchange, routingKey);
			}
			// Auto-acknowledge is off, and the MessageConsumer is given the channel.
			ch.basicConsume(topic, false, new MessageConsumer(ch, receiver));
		} catch (Throwable e) {
			ch.close();
			throw handleError(e);
		}
	}

	/**
	 * 判断队列是否已存在，已存在时不再声明交换机和队列
	 */
	private boolean existQueue(Map<String, Object> configMap) {
		if (configMap == null) {
			return false;
		}
		return D.x(configMap.get("existQueue"));
	}

	/**
	 * 取exchange参数，取不到取默认值
	 */
	private String getExchangeName(Map<String, Object> configMap) {
		// A missing or empty "exchange" value falls back to the default name.
		if (configMap == null || StringUtil.isEmpty(D.s(configMap.get("exchange")))) {
			return EXCHANGE_NAME;
		}
		return D.s(configMap.get("exchange"));
	}

	/**
	 * 取routingKey参数，取不到取默认值
	 */
	private String getRoutingKey(Map<String, Object> configMap) {
		// Same fallback rule as the exchange name, with "routingKey" as the default.
		if (configMap == null || StringUtil.isEmpty(D.s(configMap.get("routingKey")))) {
			return "routingKey";
		}
		return D.s(configMap.get("routingKey"));
	}

	private class ChannelFactory {

		Channel newPubChannel(String topic, MessageConfirmListener l, String customParam) throws IOException, TimeoutException {
			return innerCreatePublisherChannel(topic, l, customParam);
		}
	}

	private static class Publisher {

		/**
		 * Caps how many channels of one topic can be lent at the same time.
		 */
		private static final int MAX_COUNT = 5;

		/**
		 * Idle channels, each paired with the listener that watches its confirms.
		 */
		private LinkedList<Pair<Channel, MessageConfirmListener>> items = new LinkedList<>();
		// 当前已借出的通道数
		private int count = 0;
		private ChannelFactory factory;
		private String topic;
		private String customParam;

		private Publisher(String topic, ChannelFactory factory, String customParam) {
			this.topic = topic;
			this.factory = factory;
			this.customParam = customParam;
		}

		private synchronized Pair<Channel, MessageConfirmListener> take() {
			// Blocks while no idle channel exists and five are already lent; dispose wakes the
			// waiters.
			while (items.isEmpty() && count >= MAX_COUNT) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw CommonError.THREAD_INTERRUPTED.wrap(e);
				}
			}

			Pair<Channel, MessageConfirmListener> p;
			if (items.isEmpty()) {
				p = createChannel();
			} else {
				p = items.removeFirst();
			}
			// A closed idle channel is replaced by a new one; count grows only after creation
			// succeeds, so a failed creation leaves the slot free.
			if (!p.getKey().isOpen()) {
				p = createChannel();
			}
			count++;
			return p;
		}

		private synchronized void dispose(Pair<Channel, MessageConfirmListener> p) {
			count--;
			// The channel goes back to the idle list even if it has closed, because take checks
			// isOpen before lending it again.
			items.addLast(p);
			notifyAll();
		}

		private Pair<Channel, MessageConfirmListener> createChannel() {
			try {
				MessageConfirmListener l = new MessageConfirmListener();
				Channel ch = factory.newPubChannel(topic, l, customParam);
				return new Pair<Channel, MessageConfirmListener>(ch, l);
			} catch (Exception e) {
				// Errors while opening or setting up a channel surface as a publish failure.
				throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
			}
		}

		private void send(PublishedMessage msg) {
			Pair<Channel, MessageConfirmListener> p = take();
			try {
				publish(p, msg);
			} finally {
				dispose(p);
			}
		}

		private void publish(Pair<Channel, MessageConfirmListener> p, PublishedMessage msg) {
			Channel ch = p.getKey();
			MessageConfirmListener l = p.getValue();
			// The sequence number is read and registered with the listener before publishing, so a
			// confirm that arrives at once can be matched to this message.
			long tag = ch.getNextPublishSeqNo();
			l.monitor(tag, msg);
			try {
				// The empty exchange name with the topic as routing key delivers straight to the
				// queue named after the topic, whatever exchange was declared.
				ch.basicPublish("", topic, null, msg.getData());
				l.commit(tag);
			} catch (Throwable e) {
				// On failure the listener's registration for this sequence number is rolled back
				// before the error is wrapped and rethrown.
				l.rollback(tag);
				throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
			}
		}
	}

}
