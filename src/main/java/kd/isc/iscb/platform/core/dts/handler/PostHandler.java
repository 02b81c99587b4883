/*
 * Hook that is given an imported object after conversion and before save, where its fields can
 * still be changed.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入数据转成动态对象后、保存前的处理器
 */
public interface PostHandler {

	void handle(DynamicObject o);
}
