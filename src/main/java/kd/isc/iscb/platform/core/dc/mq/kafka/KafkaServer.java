/*
 * Builds one Properties set from the configuration, which the connection check, the lazily created
 * shared producer and every topic consumer copy from. attachListener and detachListeners are
 * synchronized and own the consumers map, keyed by the topic string as given. Each TopicConsumer
 * thread owns its KafkaConsumer. Only shutdown touches it from outside, through wakeup, the one
 * consumer call the Kafka client allows from another thread.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.platform.core.dc.mq.rocketmq.RocketMqServer.TopicTagData;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 外部Kafka：地址取 bootstrap_servers（host:port，多个以逗号分隔），有用户时以 SASL/PLAIN 认证，encrypt_transport 时走 SSL。
 * 创建时先测试连接；发布为异步发送，按结果回写消息状态；订阅主题（可写作 消费组::主题，消费组缺省为主题）时
 * 每个主题一个消费线程，把消息交给接收器保存并处理，成功后提交位移，失败则稍后从该消息重新消费。
 */
public class KafkaServer implements MessageQueueServer {
	private static final Log LOG = LogFactory.getLog(KafkaServer.class);
	/**
	 * Upper bound in milliseconds for the describeCluster call in checkKafka.
	 */
	private static final int CHECK_TIMEOUT_MS = 5000;

	private final DynamicObject cfg;
	private final Properties props = new Properties();
	/**
	 * volatile lets getProducer read the field without locking once it is set.
	 */
	private volatile KafkaProducer<byte[], byte[]> producer;
	/**
	 * Guarded by this object's monitor through the synchronized attach and detach methods.
	 */
	private final Map<String, TopicConsumer> consumers = new HashMap<String, TopicConsumer>();

	public KafkaServer(DynamicObject cfg) {
		this.cfg = cfg;
		// Spaces are dropped and semicolons turned into commas, so "a:9092; b:9092" becomes
		// "a:9092,b:9092".
		props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(';', ','));
		String user = D.s(cfg.get("user"));
		boolean ssl = cfg.getBoolean("encrypt_transport");
		if (user != null) {
			// With a user, SASL PLAIN is used, over SSL when encrypt_transport is set. Without a
			// user, SSL alone is used when it is set.
			props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, ssl ? "SASL_SSL" : "SASL_PLAINTEXT");
			props.put("sasl.mechanism", "PLAIN");
			props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" + user
					+ "\" password=\"" + StringUtil.trim(D.s(cfg.get("password")), "") + "\";");
		} else if (ssl) {
			props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SSL");
		}
		// Runs last so the check sees the finished properties; a failure aborts construction.
		checkKafka();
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
		// A topic can be listened to only once per server until detachListeners runs.
		if (consumers.containsKey(topic)) {
			throw ConnectorError.TOPIC_SUBSCRIBED.create(new String[] { topic });
		}
		try {
			// A failure while building the consumer leaves the map unchanged and is reported as a
			// connection error.
			TopicConsumer consumer = new TopicConsumer(new TopicTagData(topic, null), receiver);
			consumers.put(topic, consumer);
			consumer.start();
		} catch (Exception e) {
			throw connectError(e);
		}
	}

	@Override
	public synchronized void detachListeners() {
		Iterator<Map.Entry<String, TopicConsumer>> it = consumers.entrySet().iterator();
		while (it.hasNext()) {
			TopicConsumer consumer = it.next().getValue();
			// Each consumer is removed before shutdown so the topic can be attached again.
			// shutdown only signals the thread and does not wait for it.
			it.remove();
			consumer.shutdown();
		}
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		// The topic string goes through TopicTagData, as on the consumer side. The record key is
		// the message ID as UTF-8 text.
		ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(new TopicTagData(topic, null).getTopic(),
				D.s(msg.getId()).getBytes(StandardCharsets.UTF_8), msg.getData());
		try {
			// send returns without waiting. The callback writes the final state later on the
			// producer's I/O thread, and its own failures are only logged.
			getProducer().send(record, (metadata, error) -> {
				try {
					if (error == null) {
						msg.setSuccess();
					} else {
						msg.setFailed(error);
					}
				} catch (Throwable e) {
					LOG.warn("failed to update message state. id=" + msg.getId(), e);
				}
			});
		} catch (Exception e) {
			// Synchronous failures from send or from creating the producer mark the message failed
			// and are rethrown.
			msg.setFailed(e);
			throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
		}
	}

	private KafkaProducer<byte[], byte[]> getProducer() {
		// Double-checked creation: the volatile read skips the lock once the producer is set, and
		// the check inside the lock stops two producers being built.
		KafkaProducer<byte[], byte[]> p = producer;
		if (p != null) {
			return p;
		}
		synchronized (this) {
			if (producer == null) {
				producer = new KafkaProducer<byte[], byte[]>(props, new ByteArraySerializer(), new ByteArraySerializer());
			}
			return producer;
		}
	}

	/** 测试连接：取集群的节点，超时或被拒则报连接异常 */
	private void checkKafka() {
		try (Admin admin = Admin.create(props)) {
			// Blocks until the node list arrives or the 5000 ms timeout fails it; the Admin client
			// is closed either way.
			admin.describeCluster(new DescribeClusterOptions().timeoutMs(CHECK_TIMEOUT_MS)).nodes().get();
		} catch (Exception e) {
			throw connectError(e);
		}
	}

	private IscBizException connectError(Exception e) {
		return ConnectorError.KAFKA_CONNECT_ERROR.create(e, cfg.getString("name"), cfg.getString("number"), StringUtil.getMessage(e));
	}

	private class TopicConsumer extends Thread {
		private final KafkaConsumer<byte[], byte[]> consumer;
		private final MessageReceiver receiver;
		private volatile boolean closed;

		private TopicConsumer(TopicTagData topic, MessageReceiver receiver) {
			super("kafka-consumer-" + topic.getTopic());
			// Daemon so that a running poll loop does not keep the JVM alive.
			setDaemon(true);
			// Copies the shared props so that group and offset settings stay per consumer.
			Properties p = new Properties();
			p.putAll(props);
			// The consumer group defaults to the topic name.
			p.put(ConsumerConfig.GROUP_ID_CONFIG, topic.getGroup() == null ? topic.getTopic() : topic.getGroup());
			// Offsets are committed only by hand after each handled record, and a new group starts
			// from the earliest offset.
			p.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
			p.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
			this.consumer = new KafkaConsumer<byte[], byte[]>(p, new ByteArrayDeserializer(), new ByteArrayDeserializer());
			this.consumer.subscribe(Collections.singletonList(topic.getTopic()));
			this.receiver = receiver;
		}

		@Override
		public void run() {
			try {
				while (!closed) {
					// Waits at most one second per poll, so closed is checked again regularly.
					ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofSeconds(1));
					boolean failed = false;
					for (TopicPartition tp : records.partitions()) {
						for (ConsumerRecord<byte[], byte[]> r : records.records(tp)) {
							try {
								receiver.handleMessage(r.value());
							} catch (Throwable e) {
								LOG.warn("failed to handle message. partition = " + tp + ", offset = " + r.offset(), e);
								// 稍后从该消息重新消费
								consumer.seek(tp, r.offset());
								failed = true;
								break;
							}
							// Commits per record, and offset + 1 is the next one to read. After
							// offset 41 is handled, 42 is committed, so only the record in
							// progress is delivered again after a restart.
							consumer.commitSync(Collections.singletonMap(tp, new OffsetAndMetadata(r.offset() + 1)));
						}
					}
					if (failed) {
						// Waits a second before retrying so that a lasting failure does not spin.
						Thread.sleep(1000);
					}
				}
			} catch (WakeupException | InterruptedException e) {
				// 停止监听
			} catch (Throwable e) {
				LOG.warn("kafka consumer stopped. thread = " + getName(), e);
			} finally {
				// The consumer is closed on its own thread whatever ended the loop.
				consumer.close();
			}
		}

		private void shutdown() {
			// closed stops the loop at its next check, and wakeup breaks a blocked poll with
			// WakeupException.
			closed = true;
			consumer.wakeup();
		}
	}
}
