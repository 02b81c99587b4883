/*
 * Heartbeat task: each run updates the instance's progress and, while that update reports true,
 * resubmits itself to run again after INTERVAL. The loop stops the first time the update returns
 * false.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.UUID;

import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 流程实例执行期间定时刷新实例的修改时间（心跳），表明实例仍在执行，避免被判为超时
 */
public class ProcessProgress implements DaemonTask {
	private static final int INTERVAL = 13;
	private final String id = UUID.randomUUID().toString();
	private final FlowRuntime runtime;

	public ProcessProgress(FlowRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		if (ProcessRuntime.updateProgress(runtime)) {
			ScheduleManager.submit(this, INTERVAL);
		}
	}
}
