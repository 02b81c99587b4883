/*
 * Before an import overwrites an integration scheme, detaches the events of each enabled event
 * start scheme that uses it. It does this through DataCopyTriggerPreHandler.detachEvents, which
 * logs failures and carries on.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 集成方案被导入覆盖前，撤下引用它的已启用事件启动方案的事件绑定（映射字段可能变化）；
 * 保存后由 DataCopySchemaAfterSaveHandler 按新方案重新挂载
 */
public class DataCopySchemaPreHandler implements PreHandler {

	@Override
	public void handle(DynamicObject o) {
		DynamicObject[] triggers = DataCopySchemaAfterSaveHandler.loadEnabledEventTriggers(o.getPkValue());
		// Returns before opening the transaction scope when nothing needs detaching.
		if (triggers.length == 0) {
			return;
		}
		try (TXHandle h = TX.notSupported()) {
			for (DynamicObject trigger : triggers) {
				DataCopyTriggerPreHandler.detachEvents(trigger);
			}
		}
	}
}
