package kd.isc.iscb.platform.core.dc.f.script;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 服务编排中数据导入/导出方案资源对应的脚本函数，可取得其方案
 */
public interface DataFileFunction extends NativeFunction {

	/** 数据导入或导出方案 */
	DynamicObject getDynamicObject();
}
