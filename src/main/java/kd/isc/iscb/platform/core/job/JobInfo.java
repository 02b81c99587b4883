/*
 * Carries only a job instance id, built by JobState from query rows.
 */
package kd.isc.iscb.platform.core.job;

/**
 * 任务实例的概要信息
 */
public class JobInfo {
	private final long id;

	JobInfo(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
