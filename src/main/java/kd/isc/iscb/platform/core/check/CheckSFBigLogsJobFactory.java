/*
 * Binds the job type CHECK_SF_BIG_LOGS to CheckSFBigLogsJob and rebuilds a job from its stored
 * title and parameter.
 */
package kd.isc.iscb.platform.core.check;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 服务流程大日志扫描任务的工厂类
 */
public class CheckSFBigLogsJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "CHECK_SF_BIG_LOGS";
	}

	@Override
	public Job restore(String title, String param) {
		return new CheckSFBigLogsJob(title, param);
	}
}
