/*
 * Registers the UPDATE_REF job type for isc_solution_center_m records and rebuilds an
 * UpdateRefResourceJob from a stored title and param.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class UpdateRefResourceJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "UPDATE_REF";
	}

	@Override
	public String getOwnerEntity() {
		return "isc_solution_center_m";
	}

	@Override
	public Job restore(String title, String param) {
		return new UpdateRefResourceJob(title, param);
	}

}
