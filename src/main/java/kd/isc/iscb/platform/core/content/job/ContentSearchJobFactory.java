/*
 * Registers the content search job under the type "CONTENT_SEARCH" and rebuilds jobs from their
 * stored JSON parameters.
 */
package kd.isc.iscb.platform.core.content.job;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;

public class ContentSearchJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "CONTENT_SEARCH";
	}

	/**
	 * Parses the JSON written by ContentSearchJob.getParam back into a map and hands it to the
	 * restoring constructor.
	 */
	@Override
	public Job restore(String title, String param) {
		Map<?, ?> params = (Map<?, ?>) Json.toObject(param);
		return new ContentSearchJob(params, title);
	}

	public static Job createJob(long jobOwnerId, String title, String pageId, String resourceType, String keyword) {
		return new ContentSearchJob(jobOwnerId, title, pageId, resourceType, keyword);

	}

}
