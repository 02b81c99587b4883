/*
 * Registers the type key UPDATE_CLOUD_CN_TYPE and rebuilds an UpdateCloudCnTypeJob from the stored
 * title and the unchanged parameter string.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 更新云端连接类型任务的工厂类
 */
public class UpdateCloudCnTypeJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "UPDATE_CLOUD_CN_TYPE";
	}

	@Override
	public Job restore(String title, String param) {
		return new UpdateCloudCnTypeJob(title, param);
	}
}
