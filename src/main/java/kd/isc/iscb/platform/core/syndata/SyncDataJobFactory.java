/*
 * Registers the type key SYNC_DATA and rebuilds a SyncDataJob, passing the parameter through D.l
 * as the sync-scheme ID and keeping the title.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 基础资料同步任务的工厂类：参数是同步方案的ID
 */
public class SyncDataJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SYNC_DATA";
	}

	@Override
	public Job restore(String title, String param) {
		return new SyncDataJob(D.l(param), title);
	}
}
