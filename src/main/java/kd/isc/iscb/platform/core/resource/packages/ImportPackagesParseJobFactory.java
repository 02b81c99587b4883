/*
 * Registers the "IMPORT_PACKAGES_PARSE" job type and rebuilds an ImportPackagesParseJob, parsing
 * the stored parameter as its long id.
 */
package kd.isc.iscb.platform.core.resource.packages;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class ImportPackagesParseJobFactory  implements JobFactory {
	@Override
	public String getType() {
		return "IMPORT_PACKAGES_PARSE";
	}

	@Override
	public Job restore(String title, String param) {
		return new ImportPackagesParseJob(D.l(param), title);
	}

}
