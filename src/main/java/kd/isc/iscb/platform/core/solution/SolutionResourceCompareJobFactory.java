/*
 * Registers the type key SOLUTION_RESOURCE_COMPARE and rebuilds a SolutionResourceCompareJob from
 * the stored title, handing the parameter string over unchanged.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 方案资源比较任务的工厂类
 */
public class SolutionResourceCompareJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SOLUTION_RESOURCE_COMPARE";
	}

	@Override
	public Job restore(String title, String param) {
		return new SolutionResourceCompareJob(title, param);
	}
}
