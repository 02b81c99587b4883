/*
 * Registers the type key UPDATE_RESOURCE_LIST and rebuilds an UpdateResourceListJob from the
 * stored title and the unchanged parameter string.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 更新资源清单任务的工厂类
 */
public class UpdateResourceListJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "UPDATE_RESOURCE_LIST";
	}

	@Override
	public Job restore(String title, String param) {
		return new UpdateResourceListJob(title, param);
	}
}
