/*
 * Connects to a RocketMQ cluster described by a config record. The constructor probes the name
 * servers, publish sends asynchronously through one cached producer per topic, and attachListener
 * starts one push consumer per topic flag. Flags have the form "group::topic@tag" and are parsed
 * by TopicTagData. Producers live as long as this object in a map that is read without a lock and
 * written only under the instance lock. Consumers sit in a plain map touched only by the
 * synchronized attach and detach methods. When the config holds both user and password, every
 * client gets an ACL hook.
 */
package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

public class RocketMqServer implements MessageQueueServer {
	private static final String BOOTSTRAP_SERVERS = "bootstrap_servers";
	private static final String NUMBER = "number";
	private static final String NAME = "name";

	private static final Log LOG = LogFactory.getLog(RocketMqServer.class);
	private final DynamicObject cfg;
	/**
	 * Keyed by topic alone, so two flags with the same topic but different groups share whichever
	 * producer was created first.
	 */
	private final Map<String, DefaultMQProducer> producers = new ReadLockFreeMap<String, DefaultMQProducer>();
	/**
	 * Keyed by the full flag string, so "g1::t" and "g2::t" count as separate subscriptions.
	 */
	private final Map<String, DefaultMQPushConsumer> consumers = new HashMap<String, DefaultMQPushConsumer>();
	
	public RocketMqServer(DynamicObject cfg) {
		this.cfg = cfg;
		// An unreachable or misconfigured cluster fails construction with ROCKET_CONNECT_ERROR
		// before any producer or consumer exists.
		checkRocketMq(cfg);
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
		// 记住只能监听一次
		if(consumers.containsKey(topic)) {
			throw new UnsupportedOperationException(
					String.format(String.format(ResManager.loadKDString("RocketMQ主题（%s）已订阅！","RocketMqServer_2", "isc-iscb-platform-core",
							new Object[0]), topic)));
		}

		try{
			DefaultMQPushConsumer consumer = createConsumer(topic, receiver);
			// The consumer is recorded only after it started, so a failed start leaves no entry
			// and the same flag can be attached again.
			consumers.put(topic, consumer);
		}catch(Exception e){
			String name = cfg.getString(NAME);
			String number = cfg.getString(NUMBER);
			throw ConnectorError.ROCKET_CONNECT_ERROR.create(e,name,number,StringUtil.getMessage(e));
		}
	}

	@Override
	public synchronized void detachListeners() {
		Iterator<Map.Entry<String, DefaultMQPushConsumer>> iterator = consumers.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, DefaultMQPushConsumer>  entry = iterator.next();
			// The entry is removed before shutdown, so a consumer whose shutdown fails, which is
			// only logged, is still dropped from the map.
			iterator.remove();

			DefaultMQPushConsumer consumer = entry.getValue();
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
		// With a null default tag, a flag without "@" sends its message with a null tag.
		TopicTagData topicTag = new TopicTagData(topicTagFlag, null);
		String topic = topicTag.getTopic();
		String tag = topicTag.getTag();
		String group = topicTag.getGroup();
		DefaultMQProducer producer = getProducer(topic, group);

		Message message = new Message(topic, tag, msg.getData());
		// The message id becomes the RocketMQ message key.
		message.setKeys(D.s(msg.getId()));

		//如果是rocketMQ的延迟消息则设置时延
		int delayTime = getDelayTime(topicTagFlag);
		// -1 is the marker getDelayTime returns when no delay is configured.
		if(delayTime != -1){
			message.setDelayTimeLevel(delayTime);
		}
		try{
			// The send is asynchronous and its outcome goes to the callback built on msg; only
			// exceptions thrown synchronously by send mark the message failed here.
			producer.send(message,new RocketSendCallback(msg));
		}catch(Exception ex){
			msg.setFailed(ex);
			throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(ex);
		}
	}

	/**
	 * 检查是否有延时设置
	 */
	private int getDelayTime(String topic){
		// The lookup uses the full flag string, not the parsed topic. A blank delay_time gives -1;
		// otherwise the value is parsed as an integer delay level, and a non-numeric value throws
		// NumberFormatException.
		DynamicObject publish = PublishTopicSchema.get(topic).getConfig();
		String dbDelayTime = publish.getString("delay_time");
		if(D.s(dbDelayTime) == null){
			return -1;
		}
		return Integer.parseInt(dbDelayTime);
	}
	
	private DefaultMQPushConsumer createConsumer(String topicTagFlag, MessageReceiver receiver) throws MQClientException {
		// "*" subscribes to all tags when the flag has no "@".
		TopicTagData topicTag = new TopicTagData(topicTagFlag, "*");
		String topic = topicTag.getTopic();
		String tag = topicTag.getTag();
		String group = topicTag.getGroup();
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group, createRpcHook(),new AllocateMessageQueueAveragely());
		// "a:9876, b:9876" becomes "a:9876;b:9876", using semicolons to separate several name
		// servers.
		consumer.setNamesrvAddr(D.s(cfg.get(BOOTSTRAP_SERVERS)).replace(" ", "").replace(',', ';'));
		consumer.subscribe(topic, tag);
		// Between one and twenty consume threads, a pull every 1000 ms, and one message per
		// listener call.
		consumer.setConsumeThreadMin(1);
		consumer.setConsumeThreadMax(20);
		consumer.setPullInterval(1000);
		consumer.registerMessageListener(new RocketMessageListener(receiver));
		consumer.setConsumeMessageBatchMaxSize(1);
		// The timestamp suffix gives each client its own instance name, so clients in one JVM do
		// not share one.
		consumer.setInstanceName(topic + System.currentTimeMillis());
		consumer.start();
		return consumer;
	}
	
	private RPCHook createRpcHook() {
		String accessKey = D.s(cfg.get("user"));
		String secretKey = D.s(cfg.get("password"));

		// Both keys are needed. Otherwise the hook is null and the clients connect without ACL.
		if (StringUtils.isNotEmpty(accessKey) && StringUtils.isNotEmpty(secretKey)) {
			return new AclClientRPCHook(new SessionCredentials(accessKey, secretKey));
		}

		return null;
	}
	
	private DefaultMQProducer getProducer(String topic, String group){
		// Fast path without a lock; on a miss, createPublisher checks the map again under the
		// lock.
		DefaultMQProducer producer = producers.get(topic);
		if(producer != null){
			return producer;
		}
		return createPublisher(topic, group);
	}
	
	private synchronized DefaultMQProducer createPublisher(String topic, String group) {
		// This second check under the lock means two threads racing on one topic start only one
		// producer.
		DefaultMQProducer producer = producers.get(topic);
		if(producer == null){
			// The producer group defaults to the topic name and is replaced by the flag's group
			// when one is given.
			producer = new DefaultMQProducer(topic, createRpcHook());
			if(!StringUtil.isEmpty(group)){
				producer.setProducerGroup(group);
			}
			producer.setNamesrvAddr(D.s(cfg.get(BOOTSTRAP_SERVERS)).replace(" ", "").replace(',', ';'));
			producer.setInstanceName(topic + System.currentTimeMillis());
			// Failed asynchronous sends are not retried by the client.
			producer.setRetryTimesWhenSendAsyncFailed(0);
			try {
				producer.start();
			} catch (MQClientException e) {
				// A producer that failed to start is shut down and not cached, so the next publish
				// tries to create it again.
				producer.shutdown();
				String name = cfg.getString(NAME);
				String number = cfg.getString(NUMBER);
				throw ConnectorError.ROCKET_CONNECT_ERROR.create(e,name,number,e.getMessage());
			}
			producers.put(topic,producer);
		}
		return producer;
	}
	
	private void checkRocketMq(DynamicObject cfg) {
		DefaultMQAdminExt defaultMQAdminExt = null;
		try {
			defaultMQAdminExt = new DefaultMQAdminExt(createRpcHook());
			defaultMQAdminExt.setInstanceName(Long.toString(System.currentTimeMillis()));
			defaultMQAdminExt.setNamesrvAddr(D.s(cfg.get(BOOTSTRAP_SERVERS)).replace(" ", "").replace(',', ';'));
			defaultMQAdminExt.start();

			// Fetching the topic list serves only as a connectivity and credential check; the
			// result is ignored.
			defaultMQAdminExt.fetchAllTopicList();
		} catch (MQClientException | RemotingException | InterruptedException e) {
			String name = cfg.getString(NAME);
			String number = cfg.getString(NUMBER);
			throw ConnectorError.ROCKET_CONNECT_ERROR.create(e,name,number,e.getMessage());
		} finally{
			if(defaultMQAdminExt != null){
				defaultMQAdminExt.shutdown();
			}
		}
	}
	
	public static class TopicTagData{
		private String topic;
		private String tag;
		private String group;
		public TopicTagData(String topicTag, String defaultTag){
			this.tag = defaultTag;
			// The check sep > 0 ignores a leading "::". "g1::orders@paid" gives group "g1", topic
			// "orders" and tag "paid". Only the first "@" splits, so "t@a@b" gives tag "a@b".
			int sep = topicTag.indexOf("::");
			if(sep > 0){
				this.group = topicTag.substring(0, sep);
				topicTag = topicTag.substring(sep+2);
			}
			this.topic = topicTag;
			if(topicTag.contains("@")){
				String[] s =topicTag.split("@", 2);
				this.topic = s[0];
				this.tag = s[1];
			}
		}
		
		public String getTopic(){
			return topic;
		}
		
		public String getTag(){
			return tag;
		}
		
		public String getGroup(){
			return group;
		}
		
	}
}
