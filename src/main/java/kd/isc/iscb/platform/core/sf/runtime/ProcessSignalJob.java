/*
 * Background job that delivers a signal with parameters to one waiting execution of a flow
 * instance. It carries the execution id and parameters in its own parameter map, which getParamMap
 * writes and the package constructor reads back under the same two keys. When the execution is no
 * longer waiting, doJob logs an info message instead of failing.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 唤醒服务流程实例中等待的活动（事件等待、子流程回调等）的后台任务
 */
public class ProcessSignalJob extends AbstractProcessJob {

	public static final JobFactory FACTORY = new ProcessSignalJobFactory();

	private String executionId;
	private Map<String, Object> params;

	public ProcessSignalJob(long procInstId, String title, String executionId, Map<String, Object> params, long jobMutex) {
		// Always created in the Waiting state and as a non-light job.
		super(procInstId, title, ProcessState.Waiting, false, jobMutex);
		this.executionId = executionId;
		this.params = params;
	}

	@SuppressWarnings("unchecked")
	ProcessSignalJob(String title, Map<String, Object> params) {
		super(title, params);
		this.executionId = D.s(params.get("execution_id"));
		this.params = (Map<String, Object>) params.get("params");
	}

	@Override
	protected Map<String, Object> getParamMap() {
		Map<String, Object> map = new HashMap<String, Object>(8);
		map.put("execution_id", executionId);
		map.put("params", params);
		return map;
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
		// A false result only writes an info log; the job itself completes normally.
		if (!runtime.signal(executionId, params)) {
			ProcessRuntime.saveInfoLog(getProcInstId(), String.format(ResManager.loadKDString("活动（%s）已不在等待中，唤醒信号被忽略。",
					"ProcessSignalJob_0", "isc-iscb-platform-core"), executionId));
		}
	}
}
