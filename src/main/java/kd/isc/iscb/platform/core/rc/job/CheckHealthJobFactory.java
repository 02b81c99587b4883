/*
 * Job factory for the type "CHECK_HEALTH". restore rebuilds a CheckHealthJob, passing the
 * parameter before the title, which is the reverse of restore's own argument order.
 */
package kd.isc.iscb.platform.core.rc.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 健康检查任务的工厂类
 */
public class CheckHealthJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "CHECK_HEALTH";
	}

	@Override
	public Job restore(String title, String param) {
		return new CheckHealthJob(param, title);
	}
}
