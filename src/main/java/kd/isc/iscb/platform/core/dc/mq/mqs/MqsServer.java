/*
 * Bridges the platform's message-queue interface to the UMP client, keeping one started Producer
 * per topic for publishing and one started Consumer per subscribed topic string. Topic strings are
 * split by RocketMqServer.TopicTagData into topic, tag and, for consumers, a subscription group;
 * publishing passes no default tag while subscribing defaults to "*". Every producer and consumer
 * is configured from the same config fields (servers, user, password, encrypt_transport).
 * Producers are created lazily on first publish and kept until the object is dropped, while
 * consumers live until detachListeners shuts them all down.
 */
package kd.isc.iscb.platform.core.dc.mq.mqs;

import com.huawei.it.eip.ump.client.consumer.Consumer;
import com.huawei.it.eip.ump.client.producer.Producer;
import com.huawei.it.eip.ump.client.producer.SendResult;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.platform.core.dc.mq.rocketmq.RocketMqServer;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class MqsServer implements MessageQueueServer {
	private static final Log LOG = LogFactory.getLog(MqsServer.class);

	private final DynamicObject cfg;
	/**
	 * Read without locking in getProducer; written only inside the synchronized createPublisher,
	 * so each topic gets one started producer.
	 */
	private final Map<String, Producer> producers = new ReadLockFreeMap<String, Producer>();
	/**
	 * A plain HashMap is enough because every access happens inside a synchronized method.
	 */
	private final Map<String, Consumer> consumers = new HashMap<String, Consumer>();

	public MqsServer(DynamicObject cfg) {
		this.cfg = cfg;
	}

	@Override
	public DynamicObject getConfig() {
		return this.cfg;
	}

	@Override
	public long getId() {
		return D.l(this.cfg.getPkValue());
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver) {
		// The key is the raw topic string as passed in, so the same topic written with a different
		// tag part counts as a separate subscription.
		if (this.consumers.containsKey(topic)) {
			throw new UnsupportedOperationException(
					String.format(ResManager.loadKDString("MQS主题（%s）已订阅！", "MqsServer_2", "isc-iscb-platform-core", new Object[0]), new Object[] { topic }));
		}
		try {
			Consumer consumer = this.createConsumer(topic, receiver);
			this.consumers.put(topic, consumer);
		} catch (UmpException e) {
			// A failed subscription stores nothing, so the same topic can be attached again later.
			String name = cfg.getString("name");
			String number = cfg.getString("number");
			throw ConnectorError.MQS_CONNECT_ERROR.create(e, new String[] { name, number, StringUtil.getMessage(e) });
		}
	}

	@Override
	public synchronized void detachListeners() {
		Iterator<Map.Entry<String, Consumer>> iterator = this.consumers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Consumer> entry = iterator.next();
			// The entry is removed before shutdown, so a consumer whose shutdown throws is still
			// dropped and the loop goes on with the rest.
			iterator.remove();
			Consumer consumer = entry.getValue();

			if (consumer == null) {
				continue;
			}
			try {
				consumer.shutdown();
			} catch (Exception e) {
				LOG.warn("failed to close consumer. consumer = " + consumer, e);
			}
		}
	}

	@Override
	public void publish(String topicTagFlag, PublishedMessage msg) {
		RocketMqServer.TopicTagData topicTag = new RocketMqServer.TopicTagData(topicTagFlag, null);
		String topic = topicTag.getTopic();
		String tag = topicTag.getTag();

		Producer producer = this.getProducer(topic);

		Message message = new Message();
		// The broker's business id is taken from the platform message id, so a sent message can be
		// matched back to its record.
		message.setBusinessId(D.s(msg.getId()));
		message.setTags(tag);
		message.setBody(msg.getData());
		SendResult sendResult = null;
		try {
			sendResult = producer.send(message);
			// A send that returns normally but reports failure is turned into an exception so it
			// takes the same failure path as a thrown error.
			if (!sendResult.isSuccess()) {
				throw new IscBizException(sendResult.toString());
			}
			// A failure to record success is only logged, because the message already reached the
			// broker and must not be reported as failed.
			try {
				msg.setSuccess();
			} catch (Exception e) {
				LOG.warn("onCompletion setSuccess failed. id=" + msg.getId(), e);
			}
		} catch (Exception e) {
			// The message is marked failed first, and an error while doing so is only logged, so
			// the original cause is what gets wrapped and rethrown.
			try {
				msg.setFailed(e);
			} catch (Exception e1) {
				LOG.warn("onCompletion setFailed failed. id=" + msg.getId(), e1);
			}
			throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
		}

	}

	private Producer getProducer(String topic) {
		// Fast path without the lock; only a missing producer enters the synchronized creation.
		Producer p = producers.get(topic);
		if (p != null) {
			return p;
		}
		return createPublisher(topic);
	}

	private synchronized Producer createPublisher(String topic) {
		// Checked again under the lock so two threads racing on one new topic start a single
		// producer.
		Producer producer = producers.get(topic);
		if (producer == null) {
			producer = new Producer();
			// Spaces are removed and commas become semicolons, e.g. "a:9876, b:9876" becomes
			// "a:9876;b:9876".
			producer.setUmpNamesrvUrls(D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(',', ';'));
			producer.setAppId(D.s(cfg.get("user")));
			producer.setAppSecret(D.s(cfg.get("password")));
			// The current time is appended so separate producers and consumers on one topic get
			// distinct instance names.
			producer.setInstanceName(topic + System.currentTimeMillis());
			producer.setTopic(topic);
			producer.setEncryptTransport(cfg.getBoolean("encrypt_transport"));
			try {
				producer.start();
			} catch (UmpException e) {
				// The half-started producer is shut down and not cached, so the next publish to
				// this topic tries to create it again.
				try {
					producer.shutdown();
				} catch (UmpException e1) {
					LOG.warn("failed to close Producer. Producer = " + producer, e);
				}
				String name = cfg.getString("name");
				String number = cfg.getString("number");
				throw ConnectorError.MQS_CONNECT_ERROR.create(e, new String[] { name, number, e.getMessage() });
			}
			// Cached only after start succeeds.
			producers.put(topic, producer);
		}
		return producer;
	}

	private Consumer createConsumer(String topicTagFlag, MessageReceiver receiver) throws UmpException {
		RocketMqServer.TopicTagData topicTag = new RocketMqServer.TopicTagData(topicTagFlag, "*");
		String topic = topicTag.getTopic();
		String tag = topicTag.getTag();

		Consumer consumer = new Consumer();

		consumer.setUmpNamesrvUrls(D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(',', ';'));
		consumer.setAppId(D.s(cfg.get("user")));
		consumer.setAppSecret(D.s(cfg.get("password")));
		consumer.setInstanceName(topic + System.currentTimeMillis());
		consumer.setTopic(topic);
		consumer.setTags(tag);
		consumer.setEncryptTransport(cfg.getBoolean("encrypt_transport"));

		// The subscription group comes from the parsed topic string.
		consumer.setSubGroup(topicTag.getGroup());

		// The listener is registered before start; an UmpException from either call reaches
		// attachListener, which wraps it.
		consumer.subscribe(new MqsMessageListener(receiver));

		consumer.start();

		return consumer;
	}

}
