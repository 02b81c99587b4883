/*
 * Runs the default pre-import handling on a record's field map, then drops the extension-related
 * keys so that this extension state is not carried into the saved record.
 */
package kd.isc.iscb.platform.core.dts.handler.iscx;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.isc.iscb.platform.core.dts.handler.PreHandler;

public class DataFlowResourcePreHandler implements PreHandler {

	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
		// The default step runs first, so the removals below are applied after it.
		PreHandler.super.handle(data, entityType);

		// 删掉扩展字段
		data.remove("is_extended");
		data.remove("extensions");
		data.remove("extensions_tag");
		data.remove("extended_time");
		data.remove("extendor");
		data.remove("extendor_id");
	}
}
