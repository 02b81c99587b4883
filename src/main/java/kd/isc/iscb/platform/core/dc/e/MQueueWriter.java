/*
 * Writer that serializes each target row to JSON, publishes it to the single configured topic and
 * stores the returned message id under $id. Its static helpers toMessage and publish are also
 * called by MMQueueWriter for each of several topics.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * 把每行目标数据以 JSON 发布到启动方案的消息发布主题。
 */
public class MQueueWriter extends AbstractWriter {

	public MQueueWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		// FAILED is set before publishing, so a thrown exception leaves the row marked failed;
		// INSERT replaces it only after publish returns.
		data.put("$action", SaveDataType.FAILED);
		String message = toMessage(data);
		long id = publish(param.getPublisherQueue(), message, param.getDataProducerDesc());
		data.put("$id", id);
		data.put("$action", SaveDataType.INSERT);
	}

	/**
	 * 消息内容：目标数据去掉以 $ 开头的内部字段后的 JSON
	 */
	static String toMessage(Map<String, Object> data) {
		// Filtering a copy leaves the caller's map, including $action, untouched, and
		// LinkedHashMap keeps the row's field order. For example, a row with $action and name
		// yields JSON holding only name.
		Map<String, Object> msg = new LinkedHashMap<String, Object>(data);
		for (Iterator<String> it = msg.keySet().iterator(); it.hasNext();) {
			if (it.next().startsWith("$")) {
				it.remove();
			}
		}
		// Null fields are kept in the JSON, and dates are written as formatted text instead of
		// epoch milliseconds.
		return JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
	}

	static long publish(DynamicObject publisher, String message, String producer) {
		// The topic's server and configuration are looked up by the publisher record's id.
		PublishTopicSchema topic = PublishTopicSchema.get(publisher.getLong("id"));
		return MQUtil.publish(message, topic.getServer(), topic.getConfig(), producer);
	}

	/**
	 * Empty because each message is sent during write.
	 */
	@Override
	public void commit() {
	}
}
