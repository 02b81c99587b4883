/*
 * Sets enable to 0 on every imported bill data subscription before save, whatever its state in the
 * source.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据数据订阅导入后不启用，需在本环境确认配置后再启用
 */
public class BillDataSubscribePostHandler implements PostHandler {

	@Override
	public void handle(DynamicObject o) {
		o.set("enable", "0");
	}
}
