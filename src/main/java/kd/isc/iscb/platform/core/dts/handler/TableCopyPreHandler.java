/*
 * Before an enabled table copy is imported, disables its scheduled job when its trigger type is
 * auto. It resolves no indirect references.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.dt.D;

public class TableCopyPreHandler implements PreHandler{

	@Override
	public DynamicObject getIndirectRef(String parent, DynamicObject current) {
		return null;
	}

	@Override
	public void handle(DynamicObject o) {
		if (D.x(o.get("enable"))) {
			disableTrigger(o);
		}
	}

	private void disableTrigger(DynamicObject o) {
		String type = o.getString("trigger_type");
		// The job is disabled with any surrounding transaction suspended, so the change does not
		// wait on or roll back with the import's transaction.
		try (TXHandle h = TX.notSupported()) {
			if ("auto".equals(type)) {
				CronJobUtil.disable(o.getLong("id"));
			}
		}
	}
}
