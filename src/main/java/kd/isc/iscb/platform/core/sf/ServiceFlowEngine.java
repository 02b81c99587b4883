/*
 * Creates, runs, resumes, terminates, jumps and skips steps of service flow process instances. The
 * asynchronous starts persist an instance through ProcessRuntime and hand a ProcessExecuteJob to
 * JobEngine. createAndExecute and executeWithoutProcInst instead run the flow in the calling
 * thread inside a TraceStack trace. While the flow runs, a resource license is pushed onto
 * ConnectionManager and popped in a finally block. resume, jump and ignore each end in
 * innerResume, which resubmits a job only for states that can continue. A flow counts as light
 * when its starter is a message or event starter, and that flag travels with every execute job.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJobFactory;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.sf.runtime.ProcessTerminateJob;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

public class ServiceFlowEngine implements Const {

	/**
	 * Delegates with empty data and property maps.
	 */
	public static long createAndStart(long flowId, Object[] inputs) {
		return createAndStart(flowId, inputs, Collections.<String, Object> emptyMap());
	}

	public static long createAndStart(long flowId, Object[] inputs, Map<String, Object> data) {
		return createAndStart(flowId, inputs, data, Collections.<String, Object> emptyMap());
	}

	/**
	 * The instance is persisted first so its id and number exist for the job. The job starts in
	 * the Created state with the flow's mutex, and the id is returned without waiting for the flow
	 * to run.
	 */
	public static long createAndStart(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties) {
		DynamicObject proc = ProcessRuntime.create(flowId, inputs, data, properties);
		String title = proc.getString("number");
		long procInstId = proc.getLong("id");
		Flow flow = ServiceFlowParser.getFlow(flowId);
		boolean isLight = isLight(flow);
		JobEngine.submit(new ProcessExecuteJob(procInstId, title, ProcessState.Created, isLight, ServiceFlowParser.getMutex(flow)));
		return procInstId;
	}

	/**
	 * Links the new instance to its parent process id and to the parent execution's id and name.
	 * Properties get a fresh mutable HashMap here rather than the shared empty map.
	 */
	public static long createAndStartSubFlow(long flowId, Object[] inputs, long parent_proc_id, String parent_execution_id, String parent_execution_name) {
		DynamicObject proc = ProcessRuntime.create(flowId, inputs, Collections.<String, Object> emptyMap(), new HashMap<String, Object>(), parent_proc_id, parent_execution_id, parent_execution_name);
		String title = proc.getString("number");
		long procInstId = proc.getLong("id");
		Flow flow = ServiceFlowParser.getFlow(flowId);
		boolean isLight = isLight(flow);
		JobEngine.submit(new ProcessExecuteJob(procInstId, title, ProcessState.Created, isLight, ServiceFlowParser.getMutex(flow)));
		return procInstId;
	}

	/**
	 * Runs the flow synchronously in the caller's thread. Returns the instance id with the output,
	 * or with null when the flow did not complete.
	 */
	public static Pair<Long, Object[]> createAndExecute(long flowId, Object[] inputs, Map<String, Object> data) {
		DynamicObject proc = ProcessRuntime.create(flowId, inputs, data);
		long procInstId = proc.getLong("id");
		FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
		runtime.setLoggerLevel(Logger.Level.WARN);
		ProcessRuntime.setRunning(procInstId, ProcessState.Created);
		// Registers the runtime id so innerTerminate's cancel signal for a Running instance can
		// reach this execution. The id is unregistered in the finally block even when execution
		// throws.
		SignalManager.registerTask(runtime.getId());
		try {
			executeProcessWithTrace(runtime, proc, procInstId);
			return getResult(procInstId, runtime);
		} finally {
			SignalManager.unregisterTask(runtime.getId());
		}
	}

	/**
	 * On success the runtime state is saved. On failure the state is saved together with the
	 * exception and the exception is rethrown. popResLicense runs in finally so each push is
	 * matched by a pop.
	 */
	private static void executeProcessWithTrace(final FlowRuntime runtime, DynamicObject proc, final long procInstId) {
		TraceStack.run(TraceType.EXE_SFP, proc, new TraceTask() {

			@Override
			public void run() {
				long flowId = ServiceFlowParser.getServiceFlowId(runtime.getFlow());
				ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
				try {
					checkDisableTrace(runtime);
					runtime.resume();
					ProcessRuntime.saveState(procInstId, runtime);
				} catch (Throwable e) {
					ProcessRuntime.saveState(procInstId, runtime, e);
					throw e;
				} finally {
					ConnectionManager.popResLicense();
				}
			}
		});
	}

	/**
	 * 基于一个临时流程实例执行指定流程
	 * @param flowId
	 * @param inputs
	 * @param data
	 * @return
	 */
	public static Object[] executeWithoutProcInst(long flowId, Object[] inputs, Map<String, Object> data) {
		// The runtime is built in memory only and no instance row is written on the normal path.
		FlowRuntime runtime = ProcessRuntime.newInstance(flowId, inputs, data);
		// Flows that can pause are rejected up front, because a paused runtime would have no
		// instance to be saved into.
		if (runtime.getFlow().hasAsyncNodes()) {
			throw new IscBizException(ResManager.loadKDString("流程中存在暂停环节，不能使用无流程实例模式执行。", "ServiceFlowEngine_0", "isc-iscb-platform-core", new Object[0]));
		}
		runtime.setLoggerLevel(Logger.Level.CONTROL);
		// Marks the runtime so withoutProcInst reports true while it runs.
		runtime.setTransientProperty("NO_PROC_INST", Boolean.TRUE);
		executeFlowWithTrace(flowId, runtime, inputs, data);

		// Second guard: a runtime that is still open after resume has paused, and its output
		// cannot be returned.
		if (runtime.isClosed()) {
			return runtime.getOutput().toArray();
		} else {
			throw new IscBizException(ResManager.loadKDString("流程中存在暂停环节, 不能使用无流程实例模式执行.", "ServiceFlowEngine_1", "isc-iscb-platform-core", new Object[0]));
		}
	}

	private static void executeFlowWithTrace(final long flowId, final FlowRuntime runtime, final Object[] inputs, final Map<String, Object> data) {
		TraceStack.run(TraceType.EXE_SFF, runtime.getFlow().getTitle(), flowId, new TraceTask() {

			@Override
			public void run() {
				checkDisableTrace(runtime);
				long flowId = ServiceFlowParser.getServiceFlowId(runtime.getFlow());
				ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
				try {
					runtime.resume();
				} catch (Throwable e) {
					// Tries to terminate the runtime before rethrowing the original error; if
					// termination succeeds, only the original exception propagates.
					terminateFlow(e);
					throw e;
				} finally {
					ConnectionManager.popResLicense();
				}
			}

			// An instance is persisted only when terminate itself throws, so the failure can be
			// inspected afterwards. The thrown message joins the instance number with the cascade
			// messages of both errors, and the termination error becomes the cause.
			private void terminateFlow(Throwable e) {
				try {
					runtime.terminate();
				} catch (Throwable e2) {
					DynamicObject proc = saveProcInst(e, e2);
					String err = String.format(ResManager.loadKDString("请检查编码为（%s）的流程实例了解更多信息。", "ServiceFlowEngine_8", "isc-iscb-platform-core", new Object[0]), proc.get("number")) + "\r\n"
							+ String.format(ResManager.loadKDString("该服务流程运行时发生异常，原因是：%s", "ServiceFlowEngine_9", "isc-iscb-platform-core", new Object[0]), StringUtil.getCascadeMessage(e)) + "\r\n"
							+ String.format(ResManager.loadKDString("并且撤销时也发生了异常，原因是：%s", "ServiceFlowEngine_10", "isc-iscb-platform-core", new Object[0]), StringUtil.getCascadeMessage(e2));
					throw new IscBizException(err, e2);
				}

			}

			private DynamicObject saveProcInst(Throwable e, Throwable e2) {
				// Clears the flag before the instance is created, and the runtime id is reused as
				// the instance id. This requires the runtime id to parse as a long.
				runtime.setTransientProperty("NO_PROC_INST", Boolean.FALSE);
				DynamicObject proc = ProcessRuntime.createProcById(flowId, inputs, data, Collections.<String, Object> emptyMap(), Long.parseLong(runtime.getId()));
				ProcessRuntime.saveState(proc.getLong("id"), runtime, e);
				// The error log records the termination error under the title of the last
				// execution's definition.
				ProcessRuntime.saveErrorLog(proc.getLong("id"), e2, runtime.getLastExecution().getDefine().getTitle());
				return proc;
			}
		});
	}

	public static boolean withoutProcInst(FlowRuntime runtime) {
		// Reads the transient flag that executeWithoutProcInst sets to TRUE and saveProcInst
		// resets to FALSE.
		return D.x(runtime.getTransientProperty("NO_PROC_INST"));
	}

	/**
	 * Complete returns the output array. Terminated throws with the flow title and runtime id. Any
	 * other state, such as Waiting after a pause, returns the id with null output.
	 */
	private static Pair<Long, Object[]> getResult(long procInstId, FlowRuntime runtime) {
		ProcessState state = ProcessRuntime.getState(runtime);
		if (state == ProcessState.Complete) {
			return new Pair<Long, Object[]>(procInstId, runtime.getOutput().toArray());
		} else if (state == ProcessState.Terminated) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例“%1$s（%2$s）”被操作者撤销。", "ServiceFlowEngine_11", "isc-iscb-platform-core", new Object[0]),
					runtime.getFlow().getTitle(), runtime.getId()));
		}
		return new Pair<Long, Object[]>(procInstId, null);
	}

	public static boolean resume(long procInstId) {
		final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "flow,number,state");
		return (Boolean) TraceStack.run(TraceType.REDO_SFP, obj, new TraceTask() {
			@Override
			public Object invoke() {
				return innerResume(obj);
			}
		});
	}

	/**
	 * Only Failed, Created, Waiting, Ignored and Interrupted are resubmitted. For example,
	 * "Waiting" submits a job starting from Waiting and returns true, while "Running" or
	 * "Complete" returns false and submits nothing.
	 */
	private static boolean innerResume(DynamicObject obj) {
		String state = obj.getString("state");
		boolean started;
		if (started = (ProcessState.Failed.name().equals(state)//
				|| ProcessState.Created.name().equals(state)//
				|| ProcessState.Waiting.name().equals(state)//
				|| ProcessState.Ignored.name().equals(state)//
				|| ProcessState.Interrupted.name().equals(state))) {

			// The "[R] " prefix marks resubmitted jobs in their title.
			String title = "[R] " + obj.getString("number");
			long procInstId = obj.getLong("id");
			Flow flow = ServiceFlowParser.getFlow(obj.getLong("flow_id"));
			JobEngine.submit(new ProcessExecuteJob(procInstId, title, ProcessState.valueOf(state), isLight(flow), ServiceFlowParser.getMutex(flow)));
		}
		return started;
	}

	public static boolean terminate(final long procInstId) {
		final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "number,state");
		return (Boolean) TraceStack.run(TraceType.TM_SFP, obj, new TraceTask() {
			@Override
			public Object invoke() {
				return innerTerminate(procInstId, obj);
			}
		});
	}

	/**
	 * Complete or Terminated instances return false. A Running instance gets a cancel signal keyed
	 * by its id as a string. Otherwise every queued job owned by the instance is cancelled. When
	 * no such job exists, the result comes from AbstractProcessJobFactory.terminate.
	 */
	private static boolean innerTerminate(final long procInstId, final DynamicObject obj) {
		String state = obj.getString("state");
		if (state.equals(ProcessState.Complete.name()) || state.equals(ProcessState.Terminated.name())) {
			return false;
		} else if (state.equals(ProcessState.Running.name())) {
			SignalManager.sendCancelSignal(String.valueOf(procInstId));
			return true;
		} else {
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(procInstId);
			if (jobs.isEmpty()) {
				return AbstractProcessJobFactory.terminate(procInstId);
			}
			for (JobInfo job : jobs) {
				JobEngine.cancel(job.getId());
			}
			return true;
		}
	}

	/**
	 * Here the state check runs before tracing, and the method returns true as soon as the
	 * terminate job is scheduled, without waiting for it. The job receives the current state and
	 * the "[A] " title prefix.
	 */
	public static boolean terminate(final long procInstId, final Timestamp scheduledTime) {
		final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "number,state");
		final String state = obj.getString("state");
		if (state.equals(ProcessState.Complete.name()) || state.equals(ProcessState.Terminated.name())) {
			return false;
		}
		return (Boolean) TraceStack.run(TraceType.TM_SFP, obj, new TraceTask() {
			@Override
			public Object invoke() {
				String title = "[A] " + obj.getString("number");
				ProcessTerminateJob job = new ProcessTerminateJob(procInstId, title, ProcessState.valueOf(state));
				JobEngine.submit(job, scheduledTime);
				return Boolean.TRUE;
			}
		});
	}

	/**
	 * Turns tracing off for the current run when the flow definition asks for it; called before
	 * resume in both execution paths.
	 */
	public static void checkDisableTrace(FlowRuntime runtime) {
		if (ServiceFlowParser.isDisableTrace(runtime.getFlow())) {
			TraceManager.disableTrace();
		}
	}

	/**
	 * The jump is saved before the instance row is reloaded, so innerResume decides on the stored
	 * state.
	 */
	public static boolean jump(long procInstId, List<Map<String, List<String>>> jumpList) {
		FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(procInstId);
		innerJump(jumpList, procInstId, flowRuntime);
		final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "number,state,flow");
		return (Boolean) TraceStack.run(TraceType.JUMP_SFP, obj, new TraceTask() {
			@Override
			public Object invoke() {
				return innerResume(obj);
			}
		});
	}

	/**
	 * A closed runtime cannot be moved. Every entry of each map, in list order, becomes one jumpTo
	 * call with the key and the value list as an array. The state is saved once after all jumps.
	 */
	private static void innerJump(List<Map<String, List<String>>> jumpList, long procInstId, FlowRuntime flowRuntime) {
		if (flowRuntime.getState() == FlowRuntime.State.Closed) {
			throw new IscBizException(ResManager.loadKDString("流程已关闭，禁止跳转！", "ServiceFlowEngine_7", "isc-iscb-platform-core", new Object[0]));
		}
		for (Map<String, List<String>> jumpItem : jumpList) {
			for (Map.Entry<String, List<String>> entry : jumpItem.entrySet()) {
				flowRuntime.getService().jumpTo(entry.getKey(), entry.getValue().toArray(new String[0]));
			}
		}

		ProcessRuntime.saveState(procInstId, flowRuntime);
	}

	/**
	 * Each listed execution is completed and flagged manual_complete. The runtime is saved before
	 * resuming, so the resubmitted job sees these executions as done.
	 */
	public static boolean ignore(long procInstId, List<String> ignoreList) {
		FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(procInstId);
		for (String actId : ignoreList) {
			Execution execution = flowRuntime.getExecution(actId);
			execution.completeBiz();
			execution.setProperty("manual_complete", Boolean.TRUE);
		}
		ProcessRuntime.saveState(procInstId, flowRuntime);
		final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "number,state,flow");
		return (Boolean) TraceStack.run(TraceType.IGN_SFP, obj, new TraceTask() {
			@Override
			public Object invoke() {
				return innerResume(obj);
			}
		});
	}

	/**
	 * Resolves the flow from the execution's runtime and applies the same starter test.
	 */
	public static boolean isLight(Execution e) {
		return isLight(e.getRuntime().getFlow());
	}

	/**
	 * Any other starter type, or a null starter, gives false.
	 */
	public static boolean isLight(Flow flow) {
		FlowStarter starter = ServiceFlowParser.getStarter(flow);
		return starter instanceof MessageStarterParser.MessageStarter || starter instanceof EventStarterParser.EventStarter;
	}

}
