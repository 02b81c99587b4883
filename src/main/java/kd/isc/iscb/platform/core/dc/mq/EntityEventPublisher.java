/*
 * Publishes each value as a JSON message to the topic set on a bill data publishing record, and
 * returns one ID per message in input order. The record is loaded by trigger ID, its topic is
 * resolved through PublishTopicSchema, and the producer label is built from the record's number.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 单据消息发布（isc_mq_bill_data_pub）：单据事件发生时，把单据数据逐条发布到配置的消息主题
 */
public class EntityEventPublisher {
	private static final String ENTITY_ISC_MQ_BILL_DATA_PUB = "isc_mq_bill_data_pub";

	/**
	 * @return 各条消息的发布记录ID
	 */
	public static List<Long> publish(long triggerId, List<?> values) {
		DynamicObject listener = BusinessDataServiceHelper.loadSingle(triggerId, ENTITY_ISC_MQ_BILL_DATA_PUB);
		DynamicObject topic = listener.getDynamicObject("mq_publisher");
		// Fails before publishing anything when no topic is configured.
		if (topic == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("单据消息发布（%s）没有配置发布主题。",
					"EntityEventPublisher_1", "isc-iscb-platform-core"), listener.getString("number")));
		}
		PublishTopicSchema pubTopic = PublishTopicSchema.get(D.l(topic.getPkValue()));
		String producer = String.format(ResManager.loadKDString("单据消息发布：%s", "EntityEventPublisher_2",
				"isc-iscb-platform-core"), listener.getString("number"));
		// An empty values list publishes nothing and returns an empty list.
		List<Long> ids = new ArrayList<>(values.size());
		for (Object value : values) {
			ids.add(MQUtil.publish(Json.toString(value), pubTopic.getServer(), pubTopic.getConfig(), producer));
		}
		return ids;
	}
}
