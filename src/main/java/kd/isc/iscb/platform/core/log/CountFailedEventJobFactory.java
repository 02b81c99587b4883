/*
 * Registers the type name COUNT_FAILED_EVENT and rebuilds a CountFailedEventJob from its stored
 * title and parameter.
 */
package kd.isc.iscb.platform.core.log;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 失败事件统计任务的工厂类
 */
public class CountFailedEventJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "COUNT_FAILED_EVENT";
	}

	@Override
	public Job restore(String title, String param) {
		return new CountFailedEventJob(title, param);
	}
}
