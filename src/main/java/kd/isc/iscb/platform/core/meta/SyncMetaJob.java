/*
 * Describes one metadata-list sync for a data source as a job: run hands the job itself to
 * MetaSchemaUtil.syncMetaList. getParam writes the data source, sync-all flag and page id as JSON
 * under the keys d, a and p, and the Map constructor reads the same keys back. The package-private
 * setTotal and inc methods update the counters. The progress methods read those counters, and all
 * of these methods are synchronized on the job, so every read sees a consistent set of counts.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class SyncMetaJob implements Job {
	public static final JobFactory FACTORY = new SyncMetaJobFactory();
	private long dataSource;
	private boolean syncAll;
	private String pageId;
	private String number;

	SyncMetaJob(long dataSource, String number, boolean syncAll, String pageId) {
		this.dataSource = dataSource;
		this.syncAll = syncAll;
		this.pageId = pageId;
		this.number = number;
	}

	/**
	 * The keys d, a and p must stay in step with getParam, or a rebuilt job loses its settings.
	 */
	SyncMetaJob(Map<?, ?> params, String number) {
		this.dataSource = D.l(params.get("d"));
		this.syncAll = D.x(params.get("a"));
		this.pageId = D.s(params.get("p"));
		this.number = number;
	}

	/**
	 * The owner is the data source id, the same value getDataSource returns.
	 */
	public long getOwnerId() {
		return dataSource;
	}

	public long getDataSource() {
		return dataSource;
	}

	public void run() {
		MetaSchemaUtil.syncMetaList(this);
	}

	public String getParam() {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("d", this.dataSource);
		params.put("a", this.syncAll);
		params.put("p", this.pageId);
		return Json.toString(params);
	}

	public String getTitle() {
		return this.number;
	}

	public JobFactory getFactory() {
		return FACTORY;
	}

	/**
	 * A total of 0 means the list size is not yet known, and both progress methods then report
	 * "querying".
	 */
	private int total = 0;
	private int basics = 0;
	private int success = 0;
	private int failed = 0;
	/**
	 * Set when the job object is created, so the querying dots count from construction.
	 */
	private long startTime = System.currentTimeMillis();

	synchronized void setTotal(int total) {
		this.total = total;
	}

	public synchronized String refreshProgress() {
		if (total == 0)
			return ResManager.loadKDString("正在查询...","SyncMetaJob_0","isc-iscb-platform-core");
		else
			return total + "/" + this.basics + "/" + this.success + "/" + this.failed;
	}

	public synchronized Progress getRealtimeProgress() {
		if (total == 0) {
			long elapsed = System.currentTimeMillis() - this.startTime;
			StringBuilder description = new StringBuilder(ResManager.loadKDString("正在查询...","SyncMetaJob_0","isc-iscb-platform-core"));
			// Adds one dot per full 5 seconds, capped at 30; after 12 seconds elapsed / 5000 is 2,
			// so two dots.
			for (int i = 0, j = Math.min(30, (int) (elapsed / 5000)); i < j; i++) {
				description.append('.');
			}
			return new Progress(200, 1, description.toString());
		}

		int completed = this.success + this.failed;
		String s;
		if (completed == 0) {
			s = String.format(ResManager.loadKDString("保存元数据列表：%1$s / %2$s", "SyncMetaJob_5", "isc-iscb-platform-core"), this.basics, this.total);
		} else {
			s = String.format(ResManager.loadKDString("同步元数据，总计：%1$s，成功：%2$s， 失败：%3$s", "SyncMetaJob_6", "isc-iscb-platform-core"), this.total, this.success, this.failed);
		}
		// Each item weighs 1 for saving its basic entry and 4 for syncing. With total 10, basics
		// 10 and 3 completed, this gives Progress(55, 27); once everything is saved and completed,
		// both values equal 5 + 5 × total.
		return new Progress(this.total * 5 + 5, 5 + this.basics + 4 * completed, s);
	}

	synchronized void incBasics() {
		this.basics++;
	}

	synchronized void incSuccess() {
		this.success++;
	}

	synchronized void incFailed() {
		this.failed++;
	}
}
