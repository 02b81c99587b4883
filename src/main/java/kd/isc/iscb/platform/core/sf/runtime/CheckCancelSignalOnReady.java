/*
 * Serves two purposes. As a listener it checks for a pending cancel request each time it fires,
 * and the static cancel lets a node cancel its own flow instance.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * 节点就绪时检查撤销信号：收到撤销请求时中止执行（抛出 TaskCancelException，由任务撤销流程实例）
 */
public class CheckCancelSignalOnReady implements Listener {

	@Override
	public void execute(Execution e) {
		SignalManager.checkCancelSignal();
	}

	/**
	 * 由流程自身撤销流程实例（如撤销节点），reason 为撤销的原因
	 */
	public static void cancel(Execution e, String reason) {
		FlowRuntime runtime = e.getRuntime();
		// The runtime is marked as cancelling before terminate. A control log naming the reason
		// and node title is written only when the runtime has a process instance.
		ProcessRuntime.setCancelling(runtime);
		if (!ServiceFlowEngine.withoutProcInst(runtime)) {
			ProcessRuntime.saveControlLog(D.l(runtime.getId()), String.format(
					ResManager.loadKDString("%1$s（%2$s）撤销了流程实例。", "CheckCancelSignalOnReady_0", "isc-iscb-platform-core"),
					reason, e.getDefine().getTitle()));
		}
		runtime.terminate();
	}

	@Override
	public String toString() {
		return CheckCancelSignalOnReady.class.getSimpleName();
	}
}
