/*
 * Listener that, right after a node succeeds, saves the runtime's state as Running under its
 * instance id and then calls ActivitySync.setPriorSyncTime for the runtime, in that order.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * 节点业务成功后立即保存流程实例的状态（节点设置了“成功后保存状态”）
 */
public class StateSyncOnSuccess implements Listener {

	@Override
	public void execute(Execution e) {
		FlowRuntime runtime = e.getRuntime();
		ProcessRuntime.saveState(D.l(runtime.getId()), runtime, ProcessState.Running);
		ActivitySync.setPriorSyncTime(runtime);
	}

	@Override
	public String toString() {
		return StateSyncOnSuccess.class.getSimpleName();
	}
}
