/*
 * Failure listener that schedules a retry job for the flow instance. It skips runtimes without a
 * process instance and nodes whose premise script evaluates false. It then asks the schedule for
 * the time of the retry numbered by the execution's retry_count, and stops when that time is not
 * positive.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.script.Script;

/**
 * 节点失败时按“失败后等待”计划安排重试：计划是时间间隔或间隔列表（第n次重试取第n个），
 * 列表用完或“重试前提”不成立时不再重试，流程实例保持失败状态
 */
public class SetRetryOnFailed implements Listener {

	private static final String RETRY_COUNT = "retry_count";

	@Override
	public void execute(Execution e) {
		FlowRuntime runtime = e.getRuntime();
		if (ServiceFlowEngine.withoutProcInst(runtime)) {
			return;
		}
		Script premise = (Script) e.getDefine().getAttribute("wait_for_premise");
		if (premise != null && !D.x(premise.eval(e))) {
			return;
		}
		Script schedule = (Script) e.getDefine().getAttribute("wait_for_on_failed");
		int index = D.i(e.getProperty(RETRY_COUNT));
		long time = TimerWaitingApplication.calcScheduleTime(schedule, e, index, true);
		if (time <= 0) {
			return;
		}
		// The counter is stored on the execution, so the first failure uses index 0 and the next
		// one uses index 1.
		e.setProperty(RETRY_COUNT, index + 1);

		long procInstId = D.l(runtime.getId());
		String title = "[R" + (index + 1) + "] " + ProcessRuntime.getNumber(runtime) + "（" + e.getDefine().getTitle() + "）";
		ProcessExecuteJob job = new ProcessExecuteJob(procInstId, title, ProcessState.Failed, ServiceFlowEngine.isLight(e),
				ServiceFlowParser.getMutex(runtime.getFlow()));
		// The run time is at least one second from now, so a schedule time already in the past
		// still gives a future job.
		JobEngine.submit(job, new Timestamp(Math.max(System.currentTimeMillis() + 1000, time)));
		ProcessRuntime.saveInfoLog(procInstId, String.format(ResManager.loadKDString("%1$s：失败后第%2$s次重试计划于%3$s执行。",
				"SetRetryOnFailed_0", "isc-iscb-platform-core"), e.getDefine().getTitle(), index + 1, new Timestamp(time)));
	}

	@Override
	public String toString() {
		return SetRetryOnFailed.class.getSimpleName();
	}
}
