/*
 * Before save, clears enable on imported API schemes of every entity except isc_call_api_by_evt;
 * that entity keeps its state so APISchemaAfterSaveHandler can re-attach its events.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调用API方案：定时和消息触发的方案导入后不启用（定时任务和消息订阅需在本环境重新启用）；
 * 事件触发的方案保持导入的状态，保存后由 APISchemaAfterSaveHandler 重新挂载事件
 */
public class APISchemaPostHandler implements PostHandler {

	@Override
	public void handle(DynamicObject o) {
		if (!"isc_call_api_by_evt".equals(o.getDataEntityType().getName())) {
			o.set("enable", "0");
		}
	}
}
