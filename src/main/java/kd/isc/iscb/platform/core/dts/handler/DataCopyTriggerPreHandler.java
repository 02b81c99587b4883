/*
 * Before an import overwrites an enabled start scheme, stops what it has running: auto schemes
 * have their job schedule disabled, and event schemes have their events detached. Other trigger
 * types and disabled schemes are skipped.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 已启用的启动方案被导入覆盖前，先停用其定时调度、撤下事件绑定；
 * 事件触发的方案保存后由 DataCopyTriggerAfterSaveHandler 重新挂载事件
 */
public class DataCopyTriggerPreHandler implements PreHandler {
	private static Log logger = LogFactory.getLog(DataCopyTriggerPreHandler.class);

	@Override
	public void handle(DynamicObject o) {
		if (!D.x(o.get("enable"))) {
			return;
		}
		String type = o.getString("trigger_type");
		// Both calls run under not-supported transaction propagation, outside the import's
		// transaction.
		try (TXHandle h = TX.notSupported()) {
			if ("auto".equals(type)) {
				DataCopyTaskUtil.disableJobSchedule(o);
			} else if ("event".equals(type)) {
				detachEvents(o);
			}
		}
	}

	// 源系统不可用时不影响导入，保存后会重新挂载
	static void detachEvents(DynamicObject trigger) {
		try {
			DataCopyTaskUtil.detachEvents(trigger);
		} catch (Throwable e) {
			logger.warn("导入前撤下启动方案（" + trigger.get("number") + "）的事件绑定失败", e);
		}
	}
}
