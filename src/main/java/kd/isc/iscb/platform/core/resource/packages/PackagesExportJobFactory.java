/*
 * Registers the package export job as type PACKAGES_EXPORT_JOB owned by isc_res_packages, and
 * rebuilds jobs from their title and parameter.
 */
package kd.isc.iscb.platform.core.resource.packages;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class PackagesExportJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "PACKAGES_EXPORT_JOB";
	}

	@Override
	public String getOwnerEntity() {
		return "isc_res_packages";
	}

	@Override
	public Job restore(String title, String param) {
		return new PackagesExportJob(title, param);
	}

}
