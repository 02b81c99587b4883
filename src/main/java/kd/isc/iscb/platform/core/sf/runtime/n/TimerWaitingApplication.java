/*
 * Suspends a flow node until a scheduled time. The schedule script is evaluated to a time span,
 * which is added to the current time. A TimerWaitingJob is then submitted to JobEngine at that
 * instant, but no sooner than one second from now. The static calcScheduleTime also serves callers
 * that pass an index and a limited flag. When the script returns a list, the index picks an entry:
 * limited mode returns 0 past the end, and unlimited mode reuses the last entry.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.feature.tool.date.DateAdd;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class TimerWaitingApplication implements Application {

	private Script schedule;

	public TimerWaitingApplication(Script schedule) {
		this.schedule = schedule;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// invoke always asks for entry 0 in unlimited mode.
		long time = calcScheduleTime(e, 0);

		String number = ProcessRuntime.getNumber(e.getRuntime());
		String title = "[W] " + number + "（" + e.getDefine().getTitle() + "）";

		long procInstId = D.l(e.getRuntime().getId());
		boolean isLight = ServiceFlowEngine.isLight(e);
		// The job carries index 0, the instance id, the execution id, the light flag and the
		// flow's mutex, which TimerWaitingJobFactory serializes and restores.
		TimerWaitingJob job = new TimerWaitingJob(title, 0, procInstId, e.getId(), isLight,
				ServiceFlowParser.getMutex(e.getRuntime().getFlow()));
		// A span ending only 200 ms from now is pushed out to now plus 1000 ms.
		JobEngine.submit(job, new Timestamp(Math.max(System.currentTimeMillis() + 1000, time)));
	}

	long calcScheduleTime(Execution e, int index) {
		return calcScheduleTime(this.schedule, e, index, false);
	}

	public static long calcScheduleTime(Script schedule, Execution e, int index, boolean limited) {

		Object time = schedule.eval(e);

		long scheduleTime;
		if (limited) {
			scheduleTime = calcLimitedScheduleTime(e, index, time);
		} else {
			scheduleTime = calcUnlimitedScheduleTime(e, index, time);
		}
		return scheduleTime;
	}

	private static long calcLimitedScheduleTime(Execution e, int index, Object time) {
		if ((time instanceof List)) {
			List<?> list = (List<?>) time;
			if (index < list.size()) {
				return calcTime(e, list.get(index));
			}
		} else if (index == 0) {
			return calcTime(e, time);
		}
		// 0 means no further schedule: index past the list's end, or a non-list value with an
		// index above 0.
		return 0L;
	}

	private static long calcUnlimitedScheduleTime(Execution e, int index, Object time) {
		if ((time instanceof List)) {
			List<?> list = (List<?>) time;
			int last = list.size() - 1;
			// With three entries and index 5, entry 2 is used again.
			time = list.get(Math.min(index, last));
		}
		return calcTime(e, time);
	}

	/**
	 * Only a TimeSpan is accepted; any other value, including null, raises
	 * IllegalArgumentException naming the node and the value.
	 */
	private static long calcTime(Execution e, Object time) {
		if ((time instanceof TimeSpan))
			return DateAdd.calc(new Date(), (TimeSpan) time).getTime();
		String text = String.format(
				ResManager.loadKDString("节点（%1$s）的等待计划时间值（%2$s）不合法！", "TimerWaitingApplication_3", "isc-iscb-platform-core", new Object[0]),
				e.getDefine().getTitle(), time);
		throw new IllegalArgumentException(text);
	}

}
