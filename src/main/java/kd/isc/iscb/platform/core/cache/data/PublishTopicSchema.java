/*
 * Caches message publishing topic records (isc_mq_publisher) and resolves the message queue server
 * each topic publishes to. Lookups by id or by number go through check, which throws when no
 * record is found. getServer then reads the mq_server reference and asks MessageQueueManager for
 * the server with that reference's id. The static block registers the factory that
 * CacheableObjectManager uses to wrap loaded records.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 消息发布主题（isc_mq_publisher）缓存
 *
 */
public class PublishTopicSchema implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private PublishTopicSchema(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	/** 发布主题所用的消息服务器 */
	public MessageQueueServer getServer() {
		// A topic with no server is reported as an error naming the topic's number, instead of
		// returning null.
		DynamicObject server = cfg.getDynamicObject("mq_server");
		if (server == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("发布主题（%s）没有指定消息服务器。",
					"PublishTopicSchema_1", "isc-iscb-platform-core", new Object[0]), cfg.getString("number")));
		}
		return MessageQueueManager.get(server.getLong("id"));
	}

	public static PublishTopicSchema get(long id) {
		return check(CacheableObjectManager.get(PublishTopicSchema.class, id), id);
	}

	public static PublishTopicSchema get(String number) {
		return check(CacheableObjectManager.getByNumber(PublishTopicSchema.class, number), number);
	}

	/**
	 * Shared by both lookups. key appears only in the error message.
	 */
	private static PublishTopicSchema check(PublishTopicSchema topic, Object key) {
		if (topic == null || topic.cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("发布主题（%s）不存在。",
					"PublishTopicSchema_2", "isc-iscb-platform-core", new Object[0]), key));
		}
		return topic;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<PublishTopicSchema>() {

			@Override
			public String entityType() {
				return "isc_mq_publisher";
			}

			@Override
			public PublishTopicSchema create(DynamicObject cfg) {
				return new PublishTopicSchema(cfg);
			}

			@Override
			public Class<PublishTopicSchema> target() {
				return PublishTopicSchema.class;
			}
		});
	}
}
