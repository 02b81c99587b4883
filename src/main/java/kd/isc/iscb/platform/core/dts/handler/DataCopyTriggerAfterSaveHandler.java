/*
 * After an imported start scheme has been saved, re-attaches its events through DataCopyTaskUtil
 * when it is an event trigger and its enable field passes the check. Other trigger types are
 * untouched.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 事件启动方案导入保存后仍为启用状态时，重新挂载事件
 */
public class DataCopyTriggerAfterSaveHandler implements AfterSaveHandler {
	private static Log logger = LogFactory.getLog(DataCopyTriggerAfterSaveHandler.class);

	@Override
	public void handle(DynamicObject o) {
		if ("event".equals(o.getString("trigger_type")) && D.x(o.get("enable"))) {
			try {
				DataCopyTaskUtil.attachEvents(o);
			} catch (Throwable e) {
				String info = String.format(ResManager.loadKDString("在导入编码为（%1$s）的事件启动方案时，挂载事件失败。原因：%2$s",
						"DataCopyTriggerAfterSaveHandler_0", "isc-iscb-platform-core"), o.get("number"), ShowStackTraceUtil.getErrorMsg(e));
				logger.error(info, e);
			}
		}
	}
}
