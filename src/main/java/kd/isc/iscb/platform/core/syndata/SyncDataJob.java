/*
 * Job that runs data synchronisation for one id through SynDataUtil.executeSyncData and reports
 * its progress from a ProgressCache. The cache is created only in run, so refreshProgress,
 * getRealtimeProgress and getJobSummary rely on run having been called first.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SyncDataJob implements Job{
	public static final JobFactory FACTORY = new SyncDataJobFactory();
	
    private long id;
    private String title;
    private ProgressCache progressCache;

    public SyncDataJob(long id, String title){
    	this.id = id;
    	this.title = title;
    }
    
	@Override
	public String getParam() {
		return String.valueOf(id);
	}
	

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// Each run starts a new cache at 0 of 0 and hands it to executeSyncData, and the reporting
		// methods read from it.
		progressCache = new ProgressCache(0, 0);
		SynDataUtil.executeSyncData(this.id, progressCache);
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public String refreshProgress() {
		// The result is completed over total, for example 40/100.
		return progressCache.getCompleted() + "/" + progressCache.getTotal();
	}

	@Override
	public Progress getRealtimeProgress() {
    	return new Progress(progressCache.getTotal(), progressCache.getCompleted(), 
    			String.format(ResManager.loadKDString("共：%1$s条，已同步：%2$s条。","SyncDataJob_5","isc-iscb-platform-core",new Object[0]), progressCache.getTotal(), progressCache.getCompleted()));
	}

	@Override
	public String getJobSummary() {
		// The summary reports the total count, not the completed count.
		return String.format(ResManager.loadKDString("同步完成，共同步 %s 条。","SyncDataJob_6","isc-iscb-platform-core",new Object[0]), progressCache.getTotal());
	}

}
