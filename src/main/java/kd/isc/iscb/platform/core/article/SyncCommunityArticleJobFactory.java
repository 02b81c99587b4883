/*
 * Registers the job type "sync_isc_article" and rebuilds SyncCommunityArticleJob instances from a
 * stored title and parameter string.
 */
package kd.isc.iscb.platform.core.article;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SyncCommunityArticleJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "sync_isc_article";
	}

	@Override
	public Job restore(String title, String param) {
		return new SyncCommunityArticleJob(title, param);
	}
}
