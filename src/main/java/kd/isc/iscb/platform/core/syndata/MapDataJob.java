/*
 * Runs automatic value mapping for one conversion rule as a background job. The id names an
 * isc_value_conver_rule record and also serves as the job parameter and owner id. run loads the
 * rule and hands a fresh ProgressCache to SyncBaseDataTask.doAutoMapping, and the progress and
 * summary methods then read that cache. Those methods need run to have been called first, because
 * progressCache is set only there.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class MapDataJob implements Job {

    public static final JobFactory FACTORY = new MapDataJobFactory();

    private long id;

    private String title;

    private ProgressCache progressCache;

    public MapDataJob(long id, String title) {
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
    public void run() {
        DynamicObject converRule = BusinessDataServiceHelper.loadSingle(id, "isc_value_conver_rule");
        // The cache starts at 0/0 and is created before mapping begins, so progress reads during
        // the run find it.
        this.progressCache = new ProgressCache(0, 0);
        SyncBaseDataTask.doAutoMapping(converRule, progressCache);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String refreshProgress() {
        // Completed over total, e.g. "40/100".
        return progressCache.getCompleted() + "/" + progressCache.getTotal();
    }

    @Override
    public long getOwnerId() {
        return id;
    }

    @Override
    public Progress getRealtimeProgress() {

        // Carries total, completed and a localized message built from the same two counts.
        Progress progress = new Progress(progressCache.getTotal(), progressCache.getCompleted(),
                String.format(ResManager.loadKDString("共：%1$s 条，已匹配：%2$s 条。", "MapDataJob_4", "isc-iscb-platform-core"),
                        progressCache.getTotal(), progressCache.getCompleted()));
        return progress;
    }

    @Override
    public String getJobSummary() {
        // The summary reports the cache total, not the completed count.
        return String.format(ResManager.loadKDString("匹配完成，共匹配 %s 条。", "MapDataJob_5", "isc-iscb-platform-core"), progressCache.getTotal());

    }
}
