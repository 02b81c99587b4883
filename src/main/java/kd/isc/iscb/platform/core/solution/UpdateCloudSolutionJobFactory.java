/*
 * Registers the type key UPDATE_CLOUD_SOLUTION and rebuilds an UpdateCloudSolutionJob from the
 * stored title and the unchanged parameter string.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 更新云端解决方案任务的工厂类
 */
public class UpdateCloudSolutionJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "UPDATE_CLOUD_SOLUTION";
	}

	@Override
	public Job restore(String title, String param) {
		return new UpdateCloudSolutionJob(title, param);
	}
}
