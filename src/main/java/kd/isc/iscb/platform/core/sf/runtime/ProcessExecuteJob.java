/*
 * Background job whose work is resuming the given flow runtime. The public constructor takes
 * instance id, title, state, light flag and mutex; the package constructor rebuilds a job from its
 * saved title and parameters. FACTORY identifies the job type.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 执行（或从失败、等待处继续执行）服务流程实例的后台任务
 */
public class ProcessExecuteJob extends AbstractProcessJob {

	public static final JobFactory FACTORY = new ProcessExecuteJobFactory();

	public ProcessExecuteJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
		super(procInstId, title, state, isLight, jobMutex);
	}

	ProcessExecuteJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.EXE_SFP;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		runtime.resume();
	}
}
