/*
 * Before an import overwrites an enabled API scheme, removes its runtime hooks: event schemes have
 * their events detached, and timer schemes have their trigger disabled. Other entities and
 * disabled schemes are left alone.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;
import kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 调用API方案被导入覆盖前，先撤下已启用方案的运行时挂载（事件绑定、定时任务）
 */
public class ApiSchemaPreHandler implements PreHandler {
	private static Log logger = LogFactory.getLog(ApiSchemaPreHandler.class);

	@Override
	public void handle(DynamicObject o) {
		if (!D.x(o.get("enable"))) {
			return;
		}
		String entity = o.getDataEntityType().getName();
		// Runs the detach under not-supported transaction propagation, outside the import's
		// transaction.
		try (TXHandle h = TX.notSupported()) {
			if ("isc_call_api_by_evt".equals(entity)) {
				detachEvents(o);
			} else if ("isc_call_api_by_timer".equals(entity)) {
				// The timer trigger is identified by the scheme's primary key as a string.
				ApiTimerTriggerUtil.disableTrigger(String.valueOf(o.getPkValue()));
			}
		}
	}

	// 源系统不可用时不影响导入，保存后会重新挂载
	private static void detachEvents(DynamicObject o) {
		try {
			ApiEventTriggerUtil.detachEvents(o);
		} catch (Throwable e) {
			logger.warn("导入前撤下调用API方案（" + o.get("number") + "）的事件绑定失败", e);
		}
	}
}
