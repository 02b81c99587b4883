/*
 * Restores jobs of type "SF_PROC_ABORT" by parsing their JSON parameter string into a map for
 * ProcessTerminateJob, and ties them to the "isc_sf_proc_inst" entity.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.misc.Json;

class ProcessTerminateJobFactory extends AbstractProcessJobFactory {

	@Override
	public String getType() {
		return "SF_PROC_ABORT";
	}

	@Override
	public Job restore(String title, String param) {
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) Json.toObject(param);
		return new ProcessTerminateJob(title, params);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_sf_proc_inst";
	}

}
