/*
 * Marks every imported queue server record disabled by setting its enable field to "0".
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 队列服务只导入基本信息，连接参数需在本环境配置，因此导入后不启用
 */
public class ServerPostHandler implements PostHandler {

	@Override
	public void handle(DynamicObject o) {
		o.set("enable", "0");
	}
}
