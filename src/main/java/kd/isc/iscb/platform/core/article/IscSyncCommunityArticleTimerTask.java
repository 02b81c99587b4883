/*
 * Scheduled-task entry that builds a SyncCommunityArticleJob with a localized title and the param
 * sync_isc_article, then runs it on the calling thread, so an IscBizException from run leaves
 * execute.
 */
package kd.isc.iscb.platform.core.article;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 同步社区云贴子定时任务
 */
public class IscSyncCommunityArticleTimerTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SyncCommunityArticleJob syncJob = new SyncCommunityArticleJob(ResManager.loadKDString("同步集成云帖子", "IscSyncCommunityArticleTimerTask_0", "isc-iscb-platform-core"), "sync_isc_article");
        syncJob.run();
    }
}
