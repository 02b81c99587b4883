/*
 * Records a hub event log for a running service flow when the engine fires this listener. It
 * passes the configured event name, the flow definition id and the current runtime to the event
 * log helper. Runs without a process instance are refused with a business exception before
 * anything is saved.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ischub.EventUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * 服务流程配置HUB事件监听器
 */
public class IscHubEventListener implements Listener {

	/**
	 * 事件
	 */
	private String event;

	/**
	 * 模板id
	 */
	private long flowDefId;

	public IscHubEventListener(String event, long flowId) {
		this.event = event;
		this.flowDefId = flowId;
	}

	@Override
	public void execute(Execution e) {
		FlowRuntime runtime = e.getRuntime();
		if (ServiceFlowEngine.withoutProcInst(runtime)) {
			throw new IscBizException(ResManager.loadKDString("无实例模式执行服务流程api不支持配置HUB事件监听。",
					"IscHubEventListener_0", "isc-iscb-platform-core", new Object[0]));
		}
		EventUtil.saveServiceFlowEventLog(event, this.flowDefId, runtime);
	}
}
