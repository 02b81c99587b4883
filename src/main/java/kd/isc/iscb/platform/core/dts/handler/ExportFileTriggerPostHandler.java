/*
 * Resets an imported file export start scheme before save: trigged_count becomes 0 and
 * trigged_time null where the entity has them, and enable always becomes 0.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 文件导出启动方案导入后不启用，并清空触发记录
 */
public class ExportFileTriggerPostHandler implements PostHandler {

	@Override
	public void handle(DynamicObject o) {
		DataEntityPropertyCollection properties = o.getDataEntityType().getProperties();
		// Each field is checked first, so entity types without these properties are still handled.
		if (properties.containsKey("trigged_count")) {
			o.set("trigged_count", 0);
		}
		if (properties.containsKey("trigged_time")) {
			o.set("trigged_time", null);
		}
		o.set("enable", "0");
	}
}
