/*
 * Publishes an imported service flow after it is saved, but only when it starts on events and is
 * both released and enabled. A publishing failure is logged with the flow number and its cause and
 * is not rethrown, so the save stands.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowAfterSaveHandler implements AfterSaveHandler {
	private static Log logger = LogFactory.getLog(ServiceFlowAfterSaveHandler.class);

	@Override
	public void handle(DynamicObject o) {
		// init_mode must equal the uppercase string EVENT exactly; any other value skips
		// publishing.
		if("EVENT".equals(o.get("init_mode")) && D.x(o.get("is_released")) && D.x(o.get("enable"))) {
			try {
				ServiceFlowReleaser.releaseDefine(D.l(o.getPkValue()));
			}catch(Throwable e) {
			    String info=String.format(ResManager.loadKDString("在导入编码为（%1$s）的事件触发服务流程时，发布失败。原因：%2$s", "ServiceFlowAfterSaveHandler_2", "isc-iscb-platform-core",new Object[0]),o.get("number"),ShowStackTraceUtil.getErrorMsg(e));
				logger.error(info, e);
			}
		}
	}
}
