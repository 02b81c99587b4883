package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;
import kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 调用API方案被导入覆盖前，先撤下已启用方案的运行时挂载（事件绑定、定时任务）
 */
public class ApiSchemaPreHandler implements PreHandler {

	@Override
	public void handle(DynamicObject o) {
		if (!D.x(o.get("enable"))) {
			return;
		}
		String entity = o.getDataEntityType().getName();
		try (TXHandle h = TX.notSupported()) {
			if ("isc_call_api_by_evt".equals(entity)) {
				ApiEventTriggerUtil.detachEvents(o);
			} else if ("isc_call_api_by_timer".equals(entity)) {
				ApiTimerTriggerUtil.disableTrigger(String.valueOf(o.getPkValue()));
			}
		}
	}
}
