/*
 * Counts resource executions per resource type in memory and saves the totals as
 * isc_res_consume_stat records. recordOnce adds one to the counter for the resource's entity type,
 * or for isc_service_flow when a flow is passed. initConsumeRecordJob starts, at most once per
 * JVM, a daemon task that runs every 60 seconds. On each run it takes and resets every counter and
 * saves one record per type with a nonzero count. Counts gathered before the job starts stay in
 * the map until its first run.
 */
package kd.isc.iscb.platform.core.consume;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * 资源消耗统计：每执行一次脚本、值转换规则、API等资源记一次，按资源类型累计，
 * 由后台守护任务每分钟写入资源消耗统计（isc_res_consume_stat）。
 */
public class IscConsumeInfo {

	private static final int INTERVAL = 60;
	private static final String ENTITY = "isc_res_consume_stat";
	/**
	 * Keys are entity type names; a counter is created the first time its type is seen, is never
	 * removed, and is only reset to zero by flush.
	 */
	private static final ConcurrentHashMap<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();
	private static volatile boolean started = false;
	private static final Log logger = LogFactory.getLog(IscConsumeInfo.class);

	/**
	 * 记录资源的一次执行
	 *
	 * @param start 开始执行的时间
	 * @param res 被执行的资源
	 * @param title 执行内容的标题
	 */
	public static void recordOnce(long start, DynamicObject res, String title) {
		try {
			// A null res or a failing type lookup is caught below and only logged.
			record(res.getDataEntityType().getName(), start, title);
		} catch (Throwable e) {
			// 在调用方的 finally 中执行，不能掩盖调用方的异常
			logger.warn("failed to record resource consumption: " + title, e);
		}
	}

	/**
	 * 记录服务流程（脚本节点）的一次执行
	 */
	public static void recordOnce(long start, Flow flow, String title) {
		// The flow argument is not read; every flow execution counts under the fixed type
		// isc_service_flow.
		record("isc_service_flow", start, title);
	}

	private static void record(String type, long start, String title) {
		AtomicLong count = counts.get(type);
		// putIfAbsent settles a race: if two threads create a counter for a new type at once, both
		// end up incrementing the one stored first, so neither count is lost.
		if (count == null) {
			count = new AtomicLong();
			AtomicLong prior = counts.putIfAbsent(type, count);
			if (prior != null) {
				count = prior;
			}
		}
		count.incrementAndGet();
		// Elapsed time is computed only for debug logging and is not kept.
		if (logger.isDebugEnabled()) {
			logger.debug(title + " cost " + (System.currentTimeMillis() - start) + "ms.");
		}
	}

	/**
	 * 启动定时写入消耗统计的守护任务（每个服务实例一个）
	 */
	public static synchronized void initConsumeRecordJob() {
		// synchronized together with the flag keeps a repeated call from starting a second job.
		if (started) {
			return;
		}
		started = true;
		ScheduleManager.submit(new DaemonTask() {
			private final String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				try {
					flush();
				} catch (Throwable e) {
					logger.warn("failed to save resource consumption.", e);
				} finally {
					// Rescheduling in finally keeps the job running every INTERVAL seconds even
					// when flush throws.
					ScheduleManager.submit(this, INTERVAL);
				}
			}
		}, INTERVAL);
	}

	static void flush() {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Sized to the number of types; the list can end up shorter because zero counts are
		// skipped.
		List<DynamicObject> list = new ArrayList<DynamicObject>(counts.size());
		for (Map.Entry<String, AtomicLong> entry : counts.entrySet()) {
			// getAndSet(0) takes the current total and resets it in one atomic step, so increments
			// arriving during the flush are counted in the next one; for example, with 5 counted
			// and 2 more arriving mid-flush, this record gets 5 and the next one gets 2.
			long count = entry.getValue().getAndSet(0);
			if (count > 0) {
				DynamicObject stat = BusinessDataServiceHelper.newDynamicObject(ENTITY);
				stat.set("record_time", now);
				stat.set("type", entry.getKey());
				stat.set("count", count);
				list.add(stat);
			}
		}
		// No save is made when nothing ran since the last flush.
		if (!list.isEmpty()) {
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
		}
	}
}
