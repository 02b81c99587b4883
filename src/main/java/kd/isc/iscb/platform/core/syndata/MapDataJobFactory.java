/*
 * Registers the type key MAP_DATA and rebuilds a MapDataJob, passing the parameter through D.l as
 * the mapping-scheme ID and keeping the title.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 自动值映射任务的工厂类：参数是映射方案的ID
 */
public class MapDataJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "MAP_DATA";
	}

	@Override
	public Job restore(String title, String param) {
		return new MapDataJob(D.l(param), title);
	}
}
