/*
 * Rebuilds a SolutionResourceUpdateJob from the text written by its getParam (the solution ID) and
 * reports the solution-package entity as the owner entity.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 方案包资源更新任务的工厂类：参数是方案包ID
 */
public class SolutionResourceUpdateJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SOLUTION_RESOURCE_UPDATE";
	}

	@Override
	public String getOwnerEntity() {
		return Consts.ISC_SOLUTION_CENTER_M;
	}

	@Override
	public Job restore(String title, String param) {
		return new SolutionResourceUpdateJob(D.l(param), title);
	}
}
