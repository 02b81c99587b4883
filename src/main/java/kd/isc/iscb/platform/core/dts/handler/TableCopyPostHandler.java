/*
 * Resets an imported table copy so it arrives disabled, with its trigger count at zero and no
 * last-trigger time.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public class TableCopyPostHandler implements PostHandler{

	@Override
	public void handle(DynamicObject o) {
		o.set("trigged_count", 0);
		o.set("trigged_time",null);
		o.set("enable", 0);
	}

}
