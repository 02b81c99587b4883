/*
 * Registers the type key SOLUTION_RESOURCE_IMPORT and rebuilds a SolutionResourceImportJob from
 * the title alone; the stored parameter is not used.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 预置方案资源导入任务的工厂类
 */
public class SolutionResourceImportJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SOLUTION_RESOURCE_IMPORT";
	}

	@Override
	public Job restore(String title, String param) {
		return new SolutionResourceImportJob(title);
	}
}
