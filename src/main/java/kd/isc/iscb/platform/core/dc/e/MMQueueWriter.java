/*
 * Writer that publishes each target row as one JSON message to every configured publish topic,
 * then records the returned message ids on the row.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * 把每行目标数据以 JSON 发布到启动方案配置的多个消息发布主题。
 */
public class MMQueueWriter extends AbstractWriter {

	public MMQueueWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		// FAILED is set first, so an exception from any publish leaves the row failed, even if
		// earlier topics already received the message.
		data.put("$action", SaveDataType.FAILED);
		String message = MQueueWriter.toMessage(data);
		String producer = param.getDataProducerDesc();
		List<DynamicObject> publishers = param.getPublisherQueueList();
		// Ids are joined with commas in topic order: ids 101 and 102 give "101,102". With no
		// topics the id is empty and the row is still marked INSERT.
		StringBuilder ids = new StringBuilder();
		for (DynamicObject publisher : publishers) {
			long id = MQueueWriter.publish(publisher, message, producer);
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(id);
		}
		data.put("$id", ids.toString());
		data.put("$action", SaveDataType.INSERT);
	}

	@Override
	public void commit() {
	}
}
