/*
 * Holds the three timer values, set once in the constructor and stored exactly as given; after
 * that they are only read through the getters.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;

/**
 * API定时调度参数：cron表达式及生效、失效时间
 */
public class TimerParam {
	private final String cron;
	private final Timestamp start;
	private final Timestamp end;

	public TimerParam(String cron, Timestamp start, Timestamp end) {
		this.cron = cron;
		this.start = start;
		this.end = end;
	}

	public String getCron() {
		return cron;
	}

	public Timestamp getStart() {
		return start;
	}

	public Timestamp getEnd() {
		return end;
	}
}
