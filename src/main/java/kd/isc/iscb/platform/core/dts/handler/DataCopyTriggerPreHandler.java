package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 已启用的启动方案被导入覆盖前，先停用其定时调度、撤下事件绑定；
 * 事件触发的方案保存后由 DataCopyTriggerAfterSaveHandler 重新挂载事件
 */
public class DataCopyTriggerPreHandler implements PreHandler {

	@Override
	public void handle(DynamicObject o) {
		if (!D.x(o.get("enable"))) {
			return;
		}
		String type = o.getString("trigger_type");
		try (TXHandle h = TX.notSupported()) {
			if ("auto".equals(type)) {
				DataCopyTaskUtil.disableJobSchedule(o);
			} else if ("event".equals(type)) {
				DataCopyTaskUtil.detachEvents(o);
			}
		}
	}
}
