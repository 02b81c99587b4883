/*
 * Runs a job repeatedly on a cron schedule until an expire time. runX executes run and counts the
 * attempt, then asks Quartz for the next fire time after now. If that time is before the expiry,
 * it returns a Returns whose postHandle sets the row back to CREATED at that time and reschedules
 * the job. Otherwise, or once expired, it returns the default result.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

import kd.isc.iscb.util.dt.D;

/**
 * 按 cron 表达式周期执行的后台任务：每次执行后计算下次执行时间，未过期则延迟到下次执行，否则结束。
 */
public abstract class AbstractCronJob implements Job {
	private final String schedule;
	private long count;
	private final long expireTime;

	protected AbstractCronJob(String schedule, long count, long expireTime) {
		this.schedule = schedule;
		this.count = count;
		this.expireTime = expireTime;
	}

	/** cron 表达式 */
	public String getSchedule() {
		return schedule;
	}

	/** 已执行的次数 */
	public long getCount() {
		return count;
	}

	/** 过期时间（毫秒） */
	public long getExpireTime() {
		return expireTime;
	}

	@Override
	public Returns runX() {
		if (System.currentTimeMillis() >= expireTime) {
			return Returns.DEFAULT; // 已过期（按整秒延迟可能晚于计划时间），不再执行
		}
		try {
			run();
		} finally {
			// Counted in finally, so a run that throws is counted too before the exception
			// propagates.
			count++;
		}
		Date next = nextTime();
		// Quartz gives null when the expression has no later fire time, and that also ends the
		// series.
		if (next == null || next.getTime() >= expireTime) {
			return Returns.DEFAULT;
		}
		final Timestamp scheduled = new Timestamp(next.getTime());
		return new Returns() {
			@Override
			public void postHandle(long jobId, Job job) {
				// 按 cron 的下次时间（而不是整秒的延迟）重新计划
				JobState.resetReady(jobId, job, scheduled);
				JobLoader.reschedule(jobId, job, scheduled.getTime());
			}
		};
	}

	private Date nextTime() {
		try {
			// The expression is parsed again on every call, and a ParseException is rethrown
			// through D.e.
			return new CronExpression(schedule).getNextValidTimeAfter(new Date());
		} catch (ParseException e) {
			throw D.e(e);
		}
	}
}
