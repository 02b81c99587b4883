/*
 * Runs before an existing service flow record is overwritten by an import. When the record is both
 * released and enabled, it disables the released definition through ServiceFlowReleaser, passing
 * the record's primary key as a long. Any other record is left alone.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;

/**
 * 已发布并启用的服务流程被导入覆盖前，先停用其发布版本的触发器；
 * 事件触发的流程保存后由 ServiceFlowAfterSaveHandler 重新发布
 */
public class ServiceFlowPreHandler implements PreHandler {

	@Override
	public void handle(DynamicObject o) {
		if (D.x(o.get("is_released")) && D.x(o.get("enable"))) {
			ServiceFlowReleaser.disableDefine(D.l(o.getPkValue()));
		}
	}
}
