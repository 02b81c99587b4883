/*
 * Registers the type key RESOURCE_CENTER_DEPLOY and rebuilds a ResourceCenterDeployJob from the
 * stored title, with the parameter passed through D.l as the id argument.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 资源中心部署任务的工厂类：参数是部署单据的ID
 */
public class ResourceCenterDeployJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "RESOURCE_CENTER_DEPLOY";
	}

	@Override
	public Job restore(String title, String param) {
		return new ResourceCenterDeployJob(D.l(param), title);
	}
}
