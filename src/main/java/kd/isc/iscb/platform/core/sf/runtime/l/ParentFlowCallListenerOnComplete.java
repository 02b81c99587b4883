/*
 * When a child flow completes, wakes the parent process that called it by submitting a signal job
 * that carries the child's output variables. The parent process id and the parent execution id are
 * read from runtime properties. The job also gets a title built from the child's number and the
 * mutex taken from the child's flow definition.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessSignalJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class ParentFlowCallListenerOnComplete implements Listener, Const {

	@Override
	public void execute(Execution e) {
		FlowRuntime runtime = e.getRuntime();
		long parent_proc_id = D.l(runtime.getProperty("parent_proc_id"));
		// A zero parent id means the flow was not started by a parent, so nothing is signalled.
		if (parent_proc_id == 0)
			return;
		String parent_execution_id = D.s(runtime.getProperty("parent_execution_id"));
		String title = String.format(ResManager.loadKDString("[W]子流程(%s)唤醒父流程", "ParentFlowCallListenerOnComplete_2",
				"isc-iscb-platform-core", new Object[0]), ProcessRuntime.getNumber(runtime));
		Map<String, Object> result = getOutputResult(e, runtime);
		Job job = new ProcessSignalJob(parent_proc_id, title, parent_execution_id, result,
				ServiceFlowParser.getMutex(runtime.getFlow()));
		JobEngine.submit(job);
	}

	/**
	 * Maps each declared output variable name to its current value in this execution; the linked
	 * map keeps declaration order.
	 */
	private Map<String, Object> getOutputResult(Execution e, FlowRuntime runtime) {
		List<? extends Variable> output = runtime.getFlow().getOutputVariables();
		Map<String, Object> result = new LinkedHashMap<>(output.size());
		for (Variable v : output) {
			result.put(v.getName(), e.get(v));
		}
		return result;
	}

	@Override
	public String toString() {
		return ParentFlowCallListenerOnComplete.class.getSimpleName();
	}
}
