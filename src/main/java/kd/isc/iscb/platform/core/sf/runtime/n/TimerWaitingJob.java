/*
 * Background job that signals a waiting timer execution with its index. getParam serialises the
 * index, instance id, execution id, light flag and mutex through TimerWaitingJobFactory, which is
 * also the job's factory, so these values travel with the saved job.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 时间等待节点到期时唤醒流程的后台任务：以第几次到期（index）为信号参数
 */
public class TimerWaitingJob extends AbstractProcessJob {

	private final int index;
	private final String executionId;

	public TimerWaitingJob(String title, int index, long procInstId, String executionId, boolean isLight, long jobMutex) {
		super(procInstId, title, ProcessState.Waiting, isLight, jobMutex);
		this.index = index;
		this.executionId = executionId;
	}

	@Override
	public String getParam() {
		return TimerWaitingJobFactory.toString(index, getProcInstId(), executionId, isLightTask(), getMutex());
	}

	@Override
	public JobFactory getFactory() {
		return TimerWaitingJobFactory.INSTANCE;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.SFP_TW;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		runtime.signal(executionId, index);
	}
}
