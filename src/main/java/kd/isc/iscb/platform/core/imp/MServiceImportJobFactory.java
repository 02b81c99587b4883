/*
 * Registers MServiceImportJob under type "MService_IMP" and rebuilds one from its stored title and
 * package parameter.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class MServiceImportJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "MService_IMP";
	}

	@Override
	public Job restore(String title, String param) {
		return new MServiceImportJob(title, param);
	}
}
