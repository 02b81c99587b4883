/*
 * Starts a metadata-list sync job for a data source unless one is already running. Whether one is
 * running is judged from sync log rows in state "R", and stale rows are closed during that check.
 * So start calls isRunning first, then reads the data source number and submits the job built by
 * SyncMetaJobFactory to JobEngine.
 */
package kd.isc.iscb.platform.core.meta;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;

public class SyncMetaListTask {
	private static final String FIELD_MESSAGE = "message";
	private static final String FIELD_MODIFY_TIME = "modify_time";
	private static final String FIELD_STATE = "state";

	/**
	 * Returns false without submitting while a run is in progress, true once the job is submitted.
	 */
	public static boolean start(long dataSourceId, boolean syncAll, String pageId) {
		if (isRunning(dataSourceId)) {
			return false;
		}
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source", "number");
		String number = dataSource.getString("number");

		Job job = SyncMetaJobFactory.createJob(dataSourceId, number, syncAll, pageId);
		JobEngine.submit(job);
		return true;
	}

	/**
	 * Each running log that is found stale is saved as "F" or "T" and the loop moves on. The
	 * method returns true only for a row that is still active and under five hours old.
	 */
	public static boolean isRunning(Object dataSourceId) {
		QFilter filter = new QFilter(FIELD_STATE, "=", "R");
		filter.and(new QFilter("data_source", "=", dataSourceId));
		DynamicObject[] logs = BusinessDataServiceHelper.load("isc_sync_meta_log", "id, state, create_time, modify_time, message", new QFilter[] { filter });
		for (DynamicObject log : logs) {
			Timestamp modifyTime = (Timestamp) log.get(FIELD_MODIFY_TIME);
			// no status update for 30 minutes: mark the running log as failed
			if (modifyTime != null && System.currentTimeMillis() - modifyTime.getTime() > 30 * 60 * 1000L) {
				log.set(FIELD_STATE, "F");
				log.set(FIELD_MESSAGE, ResManager.loadKDString("超过30分钟未更新状态，任务失败", "SyncMetaListTask_0", "isc-iscb-platform-core"));
				log.set(FIELD_MODIFY_TIME, Timestamp.valueOf(LocalDateTime.now()));
				SaveServiceHelper.save(new DynamicObject[] { log });
			} else {
				// Also reached when modify_time is null. For example, a log created 2 hours ago
				// counts as running, while one created 6 hours ago is terminated.
				Timestamp createTime = (Timestamp) log.get("create_time");
				long internal = System.currentTimeMillis() - createTime.getTime();
				// still running unless it was started more than 5 hours ago
				if (internal < 5 * 60 * 60 * 1000L) {
					return true;
				}
				log.set(FIELD_STATE, "T");
				log.set(FIELD_MODIFY_TIME, Timestamp.valueOf(LocalDateTime.now()));
				log.set(FIELD_MESSAGE, ResManager.loadKDString("超时提前终止","SyncMetaListTask_1","isc-iscb-platform-core"));
				SaveServiceHelper.save(new DynamicObject[] { log });
			}
		}
		return false;
	}
}
