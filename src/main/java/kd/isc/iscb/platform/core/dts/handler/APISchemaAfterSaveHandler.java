/*
 * After an imported API scheme has been saved, re-attaches its events through ApiEventTriggerUtil
 * when its enable field passes the check. Before the overwrite, ApiSchemaPreHandler detaches them.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 事件触发的调用API方案导入保存后为启用状态时，重新挂载事件
 */
public class APISchemaAfterSaveHandler implements AfterSaveHandler {
	private static Log logger = LogFactory.getLog(APISchemaAfterSaveHandler.class);

	@Override
	public void handle(DynamicObject o) {
		if (D.x(o.get("enable"))) {
			try {
				ApiEventTriggerUtil.attachEvents(o);
			} catch (Throwable e) {
				String info = String.format(ResManager.loadKDString("在导入编码为（%1$s）的事件调用API方案时，挂载事件失败。原因：%2$s",
						"APISchemaAfterSaveHandler_0", "isc-iscb-platform-core"), o.get("number"), ShowStackTraceUtil.getErrorMsg(e));
				logger.error(info, e);
			}
		}
	}
}
