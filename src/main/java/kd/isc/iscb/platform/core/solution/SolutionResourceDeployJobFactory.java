/*
 * Registers the type key SOLUTION_RESOURCE_DEPLOY and rebuilds a SolutionResourceDeployJob,
 * passing the parameter through D.l as the first constructor argument and the title as the second.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 方案资源部署任务的工厂类：参数是部署单据的ID
 */
public class SolutionResourceDeployJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SOLUTION_RESOURCE_DEPLOY";
	}

	@Override
	public Job restore(String title, String param) {
		return new SolutionResourceDeployJob(D.l(param), title);
	}
}
