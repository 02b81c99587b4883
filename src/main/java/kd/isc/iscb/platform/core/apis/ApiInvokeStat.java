/*
 * Counts API invocations in memory, keyed by account, API entity type and API primary key.
 * createOrUpdateInvokeStat runs once per invocation and bumps the counters. initTimerTask must be
 * called to start a flush task, which logs and discards all counts every 600 seconds and then
 * submits itself again.
 */
package kd.isc.iscb.platform.core.apis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;

/**
 * API调用统计：按账套、API类型和API累计调用次数、失败次数及最近调用时间，由定时任务定期输出并清零
 */
public class ApiInvokeStat {
	private static final Log logger = LogFactory.getLog(ApiInvokeStat.class);
	private static final int PERIOD_SECONDS = 600;
	/**
	 * Shared by every caller thread and by FlushTask, which swaps its contents out each period.
	 */
	private static final Map<String, ApiInvokeStat> STATS = new ConcurrentHashMap<String, ApiInvokeStat>();

	private final String key;
	private final AtomicLong total = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();
	private volatile long lastInvokeTime;

	private ApiInvokeStat(String key) {
		this.key = key;
	}

	public static void createOrUpdateInvokeStat(DynamicObject apiObj, boolean failed) {
		if (apiObj == null) {
			return;
		}
		// Example: account 100, entity isc_apic_by_sf and primary key 7 give the key
		// "100/isc_apic_by_sf/7". The key needs a current RequestContext.
		String key = RequestContext.get().getAccountId() + "/" + apiObj.getDataEntityType().getName() + "/"
				+ apiObj.getPkValue();
		ApiInvokeStat stat = STATS.get(key);
		if (stat == null) {
			// If two first callers race, putIfAbsent keeps one entry and the loser adopts it, so
			// their counts land on the same object.
			ApiInvokeStat old = STATS.putIfAbsent(key, stat = new ApiInvokeStat(key));
			if (old != null) {
				stat = old;
			}
		}
		stat.total.incrementAndGet();
		if (failed) {
			stat.failed.incrementAndGet();
		}
		// volatile so the flush thread reads the latest time without locking.
		stat.lastInvokeTime = System.currentTimeMillis();
	}

	public static void initTimerTask() {
		ScheduleManager.submit(new FlushTask(), PERIOD_SECONDS);
	}

	private static class FlushTask implements Task {
		@Override
		public String getId() {
			return "ApiInvokeStat";
		}

		@Override
		public void run() {
			try {
				// The values are copied before clearing, so this period's entries can still be
				// logged while new calls start fresh entries.
				List<ApiInvokeStat> list = new ArrayList<ApiInvokeStat>(STATS.values());
				STATS.clear();
				for (ApiInvokeStat s : list) {
					logger.info("api invoke stat: " + s.key + " total=" + s.total.get() + ", failed=" + s.failed.get()
							+ ", last=" + new java.sql.Timestamp(s.lastInvokeTime));
				}
			} finally {
				// Resubmitting in finally keeps the periodic flush alive even when logging throws.
				ScheduleManager.submit(this, PERIOD_SECONDS);
			}
		}
	}
}
