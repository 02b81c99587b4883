/*
 * Registers the SYNC_META job type: restore rebuilds a SyncMetaJob from the stored JSON parameter
 * map plus the title, createJob builds a new one from its arguments, and these jobs are owned by
 * isc_data_source records.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;

/**
 * 元数据同步任务的工厂类：标题是数据源编码
 */
public class SyncMetaJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SYNC_META";
	}

	@Override
	public Job restore(String title, String param) {
		return new SyncMetaJob((Map<?, ?>) Json.toObject(param), title);
	}

	/** 同步数据源的元数据清单 */
	public static Job createJob(long dataSourceId, String number, boolean syncAll, String pageId) {
		return new SyncMetaJob(dataSourceId, number, syncAll, pageId);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_data_source";
	}
}
