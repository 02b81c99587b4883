/*
 * Decides whether a timer wait is over each time it fires. No condition, or a true condition, ends
 * the wait. Otherwise it schedules another TimerWaitingJob with the next index and keeps the
 * execution waiting by returning false.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Timestamp;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.script.Script;

/**
 * 时间等待节点的回调：到期时条件成立（或没有条件）则结束等待，否则按等待计划安排下一次到期
 */
public class TimerWaitingCallback implements Callback {

	private Script condition;

	public TimerWaitingCallback(Script condition) {
		this.condition = condition;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public boolean inject(Execution e, Object params) {
		if (isEmpty(condition) || D.x(condition.eval(e))) {
			return true;
		}
		// params is the index of the firing that just happened, so the next wake-up uses index
		// plus one; the job sent with index 2 schedules index 3.
		int index = D.i(params) + 1;
		TimerWaitingApplication app = (TimerWaitingApplication) ((Node) e.getDefine()).getApplication();
		long time = app.calcScheduleTime(e, index);

		String title = "[W] " + ProcessRuntime.getNumber(e.getRuntime()) + "（" + e.getDefine().getTitle() + "）";
		TimerWaitingJob job = new TimerWaitingJob(title, index, D.l(e.getRuntime().getId()), e.getId(),
				ServiceFlowEngine.isLight(e), ServiceFlowParser.getMutex(e.getRuntime().getFlow()));
		// As with retries, the next run is at least one second from now even if the computed time
		// has already passed.
		JobEngine.submit(job, new Timestamp(Math.max(System.currentTimeMillis() + 1000, time)));
		return false;
	}

	private static boolean isEmpty(Script script) {
		// A script whose text is blank counts as no condition.
		return script == null || D.s(script.toString()) == null;
	}
}
