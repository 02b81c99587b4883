/*
 * Job type SF_PROC_EXEC, owned by isc_sf_proc_inst: restore parses the JSON param into a map and
 * rebuilds a ProcessExecuteJob with the stored title.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.misc.Json;

class ProcessExecuteJobFactory extends AbstractProcessJobFactory {

	@Override
	public String getType() {
		return "SF_PROC_EXEC";
	}

	@Override
	public Job restore(String title, String param) {
		Map<String, Object> params = (Map<String, Object>) Json.toObject(param);
		return new ProcessExecuteJob(title, params);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_sf_proc_inst";
	}
}
