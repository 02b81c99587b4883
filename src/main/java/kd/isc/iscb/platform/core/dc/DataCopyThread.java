/*
 * Runs one data copy execution as a scheduled task keyed by its execution id. run takes a
 * distributed lock on that id. The holder loads the execution, builds a runner and, when the
 * runner names a mutex, takes a second lock on it. It then records the start and runs the copy,
 * saving success or failure and possibly scheduling a retry. A node that cannot get a lock marks
 * the execution waiting and submits a fresh job 15 to 25 seconds later. The runner field lives
 * only for one attempt, so isRunning and getCounter report just while a copy is in progress.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

class DataCopyThread implements Task {
	@Override
	public String getId() {
		return String.valueOf(executionId);
	}

	public long getExecutionId() {
		return executionId;
	}

	private Callback callback;

	DataCopyThread(long executionId, boolean first) {
		this.executionId = executionId;
		this.first = first;
	}

	private long executionId;
	private DataCopyRunner runner;
	/**
	 * Starts as "C", is reloaded from the execution record in init, becomes "W" after setWaiting
	 * and "F" when a retry is scheduled; it is handed to the DataCopyTaskState transitions.
	 */
	private String state = "C";
	private DynamicObject execution;
	private String number = "";// 便于日志输出
	private boolean first;

	@Override
	public void run() {
		// tryLock does not block, so at most one node at a time holds this execution's lock and
		// the rest fall to delay; try-with-resources releases the lock when run ends.
		try (DLock lock = DLock.create("/isc/iscb/data_copy/" + executionId).fastMode()) {
			if (lock.tryLock()) {
				doDataCopy();
			} else {
				delay();
			}
		}
	}

	private void delay() {
		try {
			// Only when the waiting state is recorded is a new job submitted; otherwise this
			// attempt simply ends.
			if (setWaiting()) {
				reschedule();
			}
		} catch (Throwable e) {
			handleUnexpectedError(e);
		}
	}

	private void doDataCopy() {
		try {
			init();
			if (runner.getParam().getMutex() == null) {
				doJob();
			} else {
				doMutexJob();
			}
		} catch (Throwable e) {
			// Cancellation is passed up without marking the execution failed, though finally still
			// clears the runner.
			if (e instanceof TaskCancelException) {
				throw e;
			}
			handleUnexpectedError(e);
		} finally {
			// Clearing the runner makes isRunning false and getCounter null, and makes init reload
			// the execution on the next attempt of this object.
			runner = null;
		}
	}

	private void doMutexJob() {
		String mutex = runner.getParam().getMutex();
		// Executions sharing the same mutex string run one at a time; a loser waits and resubmits
		// just as delay does.
		try (DLock lock = DLock.create("/isc/iscb/data_copy/" + mutex).fastMode()) {
			if (lock.tryLock()) {
				doJob();
			} else {
				if (setWaiting()) {

					reschedule();
				}
			}
		}
	}

	private void reschedule() {
		// Delay is 15000 ms plus 0 to 9999 ms, so for example nextInt giving 4000 schedules the
		// job 19 seconds from now; the random part spreads out nodes that lost the same lock.
		Timestamp scheduledTime = new Timestamp(System.currentTimeMillis() + 15000 + rnd.nextInt(10000));
		DynamicObject execution = getExecution();
		DataCopyJob job = new DataCopyJob(execution.getString("number"), false, executionId, first,
				execution.getLong("job_mutex_id"));
		JobEngine.submit(job, scheduledTime);
	}

	private boolean setWaiting() {
		if (DataCopyTaskState.setWaiting(executionId, state)) {
			state = "W";
			return true;
		}
		return false;
	}

	private void doJob() {
		if (DataCopyTaskState.setStarting(executionId, state, first)) {
			first = false;
			execute();
		}
	}

	private void handleUnexpectedError(Throwable e) {
		logger.warn("data_copy_exection_unexpected_failure. id=" + executionId + ", number=" + number, e);
		// If the direct update does not succeed, a light task repeats it after 3 seconds and saves
		// the error then; otherwise the error log is saved at once.
		if (!DataCopyTaskState.setFailed(executionId)) {
			asyncTrySetFailed(executionId, execution, e);
		} else {
			saveError(e, executionId, execution);
		}
	}

	private static void asyncTrySetFailed(long executionId, DynamicObject execution, Throwable error) {
		ScheduleManager.submit(new LightTask() {

			@Override
			public void run() {
				DataCopyTaskState.setFailed(executionId);
				saveError(error, executionId, execution);
			}

			@Override
			public String getId() {
				return id;
			}

			// A fresh UUID gives each asynchronous retry its own task id.
			private String id = UUID.randomUUID().toString();
		}, 3);
	}

	/**
	 * Every exception is caught and only logged, because this runs inside error handling and must
	 * not raise a second failure.
	 */
	private static void saveError(Throwable e, long executionId, DynamicObject execution) {
		try {
			String s = StringUtil.toString(e);
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_exec_log");
			log.set("data_copy_execution", executionId);
			// execution is null when the failure came before init loaded it, so trigger and schema
			// are then left empty.
			log.set("data_copy_trigger", execution == null ? null : execution.get("data_copy_trigger"));
			log.set("data_copy_schema", execution == null ? null : execution.get("data_copy_schama"));
			log.set("server_id", NetUtil.getServerId());
			log.set("created_time", new Date());
			log.set("message", DataCopyTask.trim(s));
			// message holds the trimmed text; the full text also goes to message_tag when it is
			// longer than 290 characters.
			log.set("message_tag", (s != null && s.length() > 290) ? s : null);
			log.set("state", s == null ? "S" : "F");
			OperationServiceHelper.executeOperate("save", "isc_data_copy_exec_log", new DynamicObject[] { log },
					OperateOption.create());
		} catch (Throwable err) {
			logger.warn("保存错误日志出错:", err);
		}
	}

	public boolean isRunning() {
		// Reads the field once into a local because the worker thread may set it to null between
		// the check and the call.
		DataCopyRunner runner = this.runner;
		return runner == null ? false : runner.isRunning();
	}

	public DynamicObject getExecution() {
		// Loaded lazily and cached; delay reaches this through reschedule without init having run.
		if (execution == null) {
			execution = BusinessDataServiceHelper.loadSingle(Long.valueOf(executionId), "isc_data_copy_execution");
		}
		return execution;
	}

	public Counter getCounter() {
		DataCopyRunner runner = this.runner;
		return runner == null ? null : runner.getParam().getCounter();
	}

	private void execute() {
		ScheduleManager.submit(new DataCopyTaskState(runner), 5);

		try {
			runner.run();
			// Success and its callback are recorded only when run returns normally.
			DataCopyTask.setSuccess(runner.getParam(), callback);
		} catch (Throwable error) {
			errorHandle(execution, callback, runner, error);
			// The failure is recorded first, then a cancellation is rethrown so doDataCopy passes
			// it on too.
			if (error instanceof TaskCancelException) {
				throw error;
			}
		}
	}

	private void init() {
		if (runner == null) {
			execution = BusinessDataServiceHelper.loadSingle(Long.valueOf(executionId), "isc_data_copy_execution");
			state = execution.getString("state");
			number = execution.getString("number");
			callback = DataCopyTask.getCallback(execution);
			runner = new DataCopyRunner(execution);
			// For example execute_count 0 on an execution that has never run makes first true.
			first = D.i(execution.get("execute_count")) <= 0;
		}
	}

	private void errorHandle(DynamicObject execution, Callback callback, DataCopyRunner runner, Throwable error) {
		DataCopyTask.saveErrorLog(runner.getParam(), error, null, null);
		int count = D.i(execution.get("execute_count"));
		// Example: retry count 3 with execute_count 2 gives 3 <= 3 and retries; with execute_count
		// 3 it gives 4 > 3 and fails for good. Cancellations and errors matched by D.isError are
		// never retried.
		boolean retry = count + 1 <= runner.getParam().getRetryCount() && !(error instanceof TaskCancelException)
				&& !D.isError(error);
		if (retry) {
			// The callback is passed only on the final failure, not on a failure that will be
			// retried.
			DataCopyTask.setFailed(runner.getParam(), error, null, false);
			state = "F";
			// 按重试间隔延后重新调度
			long offset = Math.max(getRetryInterval(), 30 * 1000);// 至少30秒
			Timestamp scheduleTime = new Timestamp(System.currentTimeMillis() + offset);
			DataCopyTask.reschedule(execution, scheduleTime);
		} else {
			DataCopyTask.setFailed(runner.getParam(), error, callback, true);
		}
	}

	private long getRetryInterval() {
		int[] retryIntervals = runner.getParam().getRetryIntervals();
		int length = retryIntervals.length;
		// Negative counts are clamped to 0 and used as an index; counts past the end reuse the
		// last interval, so the array needs at least one entry. Example: intervals {1, 5, 10} and
		// count 1 give 300000 ms; count 4 gives 600000 ms.
		int count = Math.max(0, D.i(execution.get("execute_count")));
		if (count >= length) {
			// 使用最后一个间隔
			return retryIntervals[length - 1] * 60 * 1000L + rnd.nextInt(30) - 15L;// 加上几十毫秒的随机波动
		} else {
			return retryIntervals[count] * 60 * 1000L + rnd.nextInt(30) - 15L;
		}
	}

	@Override
	public String toString() {
		// Shows the execution number once it is loaded, and the bare id before that.
		return D.s(execution == null ? executionId : execution.get("number"));
	}

	private static final Random rnd = new Random();
	private static Log logger = LogFactory.getLog(DataCopyTask.class);

}
