/*
 * Base job that runs one service flow process instance. run opens a data source connection pool,
 * loads the flow runtime, checks that the stored process state still matches the state the job was
 * created for, marks the instance running and passes it to doJob inside a trace scope with a
 * resource license pushed. Errors are saved against the instance; UneatableException is rethrown
 * and other failures are counted. The pool is disposed in every case, and getParam writes the same
 * four keys that the map constructor reads, so a job can be serialized and rebuilt.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.except.UneatableException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

public abstract class AbstractProcessJob implements Job {
	private long procInstId;
	private String title;
	private ProcessState state;
	private boolean isLight;
	private long jobMutex;

	/**
	 * Set by runServiceFlow and read by the error and log handlers; it stays null if loading
	 * failed, and being transient it is not part of the serialized job.
	 */
	private transient FlowRuntime runtime;

	protected AbstractProcessJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
		this.procInstId = procInstId;
		this.title = title;
		this.state = state;
		this.isLight = isLight;
		this.jobMutex = jobMutex;
	}

	protected AbstractProcessJob(String title, Map<String, Object> params) {
		this.title = title;
		this.procInstId = D.l(params.get("id"));
		this.state = ProcessState.valueOf(D.s(params.get("state")));
		this.isLight = D.x(params.get("light"));
		this.jobMutex = D.l(params.get("job_mutex"));
	}

	@Override
	public final boolean isLightTask() {
		return isLight;
	}

	@Override
	public final long getOwnerId() {
		return procInstId;
	}

	@Override
	public String getParam() {
		// Subclass entries go in first, so the four base keys overwrite any subclass value stored
		// under the same name.
		Map<String, Object> params = getParamMap();
		params.put("id", procInstId);
		params.put("state", state);
		params.put("light", isLight);
		params.put("job_mutex", jobMutex);
		return Json.toString(params, true);
	}

	@Override
	public long getMutex() {
		return jobMutex;
	}

	protected Map<String, Object> getParamMap() {
		return new HashMap<>(8);
	}

	public final long getProcInstId() {
		return procInstId;
	}

	public final ProcessState getState() {
		return state;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final void run() {
		DataSourceResource.createConnectionPool();
		try {
			runServiceFlow();
		} catch (Throwable e) {
			handleError(e);
		} finally {
			DataSourceResource.disposeConnectionPool();
			handleOmittedErrorLogs();
		}
	}

	private void handleOmittedErrorLogs() {
		if (runtime == null) {
			return;
		}

		// The dropped count is total logs minus the flow's log_record_count; for example 120 logs
		// against 100 writes a note that 20 entries were discarded.
		int omitted = ProcessRuntime.getCurrentLogTotalCount(runtime) - D.i(runtime.getFlow().getAttribute("log_record_count"));
		if (omitted > 0) {
			ProcessRuntime.saveInfoLog(procInstId,
					String.format(ResManager.loadKDString("由于日志最大数量限制，有%s条日志被丢弃。", "AbstractProcessJob_2", "isc-iscb-platform-core"), omitted));
		}
	}

	private void handleError(Throwable e) throws UneatableException {
		ProcessRuntime.saveState(procInstId, runtime, e);
		// UneatableException is passed on and not counted as a service flow failure; every other
		// error is recorded, counted and swallowed.
		if (e instanceof UneatableException) {
			throw (UneatableException) e;
		}

		IscRuntimeInfo.get().incServiceFlowFailedCount();
	}

	private void runServiceFlow() {
		runtime = ProcessRuntime.loadRuntime(procInstId);

		String state = D.s(runtime.getTransientProperty("PROCESS_STATE"));

		// A job whose expected state no longer matches the instance is stale and returns without
		// doing anything.
		if (!this.state.name().equals(state)) {
			return;
		}

		if (runtime.isClosed() || runtime.isTerminated()) {
			return;
		}

		// When setRunning refuses, the job is resubmitted to run 3 * 60 * 1000 = 180000 ms (3
		// minutes) later.
		if (ProcessRuntime.setRunning(procInstId, this.state)) {
			runtime.setLoggerLevel(ServiceFlowParser.getLogLevel(runtime.getFlow()));

			ScheduleManager.submit(new ProcessProgress(runtime), 13);

			long flowId = ServiceFlowParser.getServiceFlowId(runtime.getFlow());

			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
			// The license flag is popped in finally so it does not stay on this thread's stack
			// when the flow throws.
			try {

				executeServiceFlowJob(runtime);

			} finally {
				ConnectionManager.popResLicense();
			}

			ProcessRuntime.saveState(procInstId, runtime);

		} else {
			JobEngine.submit(this, new Timestamp(System.currentTimeMillis() + 3 * 60 * 1000));// 当前正在运行
		}
	}

	private void executeServiceFlowJob(final FlowRuntime runtime) {
		DynamicObject proc = ProcessRuntime.getProcessObj(runtime);
		TraceStack.run(getTraceType(), proc, new TraceTask() {
			@Override
			public void run() {
				ServiceFlowEngine.checkDisableTrace(runtime);

				SignalManager.registerTask(runtime.getId());

				try {
					doJob(runtime);
				} catch (TaskCancelException e) {
					runtime.terminate();
					throw e;
				} finally {
					SignalManager.unregisterTask(runtime.getId());
				}

			}
		});
	}

	protected abstract TraceType getTraceType();

	protected abstract void doJob(FlowRuntime runtime);
}
