/*
 * Background job that terminates a flow instance at its scheduled time. It is created with no
 * light flag and mutex 0, and its traces use TM_SFP rather than the execution trace type.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 按计划时间撤销服务流程实例的后台任务
 */
public class ProcessTerminateJob extends AbstractProcessJob {

	public static final JobFactory FACTORY = new ProcessTerminateJobFactory();

	public ProcessTerminateJob(long procInstId, String title, ProcessState state) {
		super(procInstId, title, state, false, 0);
	}

	ProcessTerminateJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.TM_SFP;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		runtime.terminate();
	}
}
