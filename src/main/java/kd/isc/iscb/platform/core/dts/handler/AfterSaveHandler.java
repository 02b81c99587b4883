/*
 * Hook that is given an imported object after it has been saved, for work such as re-attaching
 * events.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入的对象保存入库后的处理器
 */
public interface AfterSaveHandler {

	void handle(DynamicObject o);
}
