/*
 * Prepares an imported trigger's field map. It drops the enable flag, version, crc and MQ topic
 * keys after the default handling, and forces the log level to "ERROR".
 */
package kd.isc.iscb.platform.core.dts.handler.iscx;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.isc.iscb.platform.core.dts.handler.PreHandler;

public class DataFlowTriggerPreHandler implements PreHandler {

	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
		PreHandler.super.handle(data, entityType);

		//触发器来自导入时不启用
		data.remove("enable");
		// Removing these keys leaves their values to whatever the save applies when they are
		// absent.
		data.remove("version");
		data.remove("crc");

		//不沿用导出数据中的mq主题
		data.remove("mq_topic");
		data.remove("mq_topic_id");

		//日志级别默认error
		data.put("log_level", "ERROR");
	}
}
