/*
 * Keeps per-account counters for message publishing and consumption, data copy read, transfer and
 * write, service flows, APIs and data flows, and periodically writes them out as one
 * isc_runtime_stat record. Callers get the instance for the current request's account through
 * get(), which on a cache miss also schedules a repeating save job for that instance. The counters
 * are atomic, and the reading getters reset them to zero, so each saved record holds the amounts
 * built up since the previous save. The changed flag gates saving: a save is skipped unless some
 * flagged increment happened since the last one.
 */
package kd.isc.iscb.platform.core;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class IscRuntimeInfo {

    private AtomicLong mq_pubished_count = new AtomicLong(0);
    private AtomicLong mq_consumed_count = new AtomicLong(0);
    /**
     * Byte amounts arrive as int through addMqPublishedBytes and addMqConsumedBytes but are summed
     * in longs, so totals over many messages can grow past the int range.
     */
    private AtomicLong mq_published_bytes = new AtomicLong(0);
    private AtomicLong mq_consumed_bytes = new AtomicLong(0);

    private AtomicLong dcr_total_count = new AtomicLong(0);
    private AtomicLong dcr_failed_count = new AtomicLong(0);

    private AtomicLong dct_total_count = new AtomicLong(0);
    private AtomicLong dct_failed_count = new AtomicLong(0);

    private AtomicLong dcw_total_count = new AtomicLong(0);
    private AtomicLong dcw_failed_count = new AtomicLong(0);

    private AtomicLong sf_total_count = new AtomicLong(0);
    private AtomicLong sf_failed_count = new AtomicLong(0);

    private AtomicLong api_total_count = new AtomicLong(0);
    private AtomicLong api_failed_count = new AtomicLong(0);

    /**
     * Set by the total-count and data-flow increments and cleared by isChanged. It alone decides
     * whether a save writes a record.
     */
    private AtomicBoolean changed = new AtomicBoolean(false);

    private AtomicLong df_stream_count = new AtomicLong(0);
    private AtomicLong df_execute_total_count = new AtomicLong(0);
    private AtomicLong df_execute_failed_count = new AtomicLong(0);
    private AtomicLong df_fiber_count = new AtomicLong(0);
    private AtomicLong df_fiber_complete_count = new AtomicLong(0);

    public void incDataFlowFiberCount() {
    	df_fiber_count.incrementAndGet();
    	changed.set(true);
    }
    
    public void incDataFlowFiberCompleteCount() {
    	df_fiber_complete_count.incrementAndGet();
    	changed.set(true);
    }
    
    public void incDataFlowStreamCount() {
        df_stream_count.incrementAndGet();
        changed.set(true);
    }

    public void incDataFlowExecuteTotalCount() {
        df_execute_total_count.incrementAndGet();
        changed.set(true);
    }

    public void incDataFlowExecuteFailedCount() {
        df_execute_failed_count.incrementAndGet();
        changed.set(true);
    }

    public long getDataFlowFiberCount() {
        // Reading is destructive: getAndSet(0) returns the count since the last read and starts a
        // new interval. Calling these public getters anywhere else would therefore take those
        // counts away from the next saved record.
        return df_fiber_count.getAndSet(0);
    }
    
    public long getDataFlowFiberCompleteCount() {
    	return df_fiber_complete_count.getAndSet(0);
    }

    public long getDataFlowStreamCount() {
        return df_stream_count.getAndSet(0);
    }

    public long getDataFlowExecuteTotalCount() {
        return df_execute_total_count.getAndSet(0);
    }

    public long getDataFlowExecuteFailedCount() {
        return df_execute_failed_count.getAndSet(0);
    }

    public void incMqPublishedCount() {
        mq_pubished_count.incrementAndGet();
        changed.set(true);
    }

    public void incMqConsumedCount() {
        mq_consumed_count.incrementAndGet();
        changed.set(true);
    }

    public void addMqPublishedBytes(int bytes) {
        mq_published_bytes.addAndGet(bytes);
    }

    public void addMqConsumedBytes(int bytes) {
        mq_consumed_bytes.addAndGet(bytes);
    }

    public void incDataCopyReadTotalCount() {
        dcr_total_count.incrementAndGet();
        changed.set(true);
    }

    /**
     * The failed-count and byte increments never set changed. Their amounts are stored only when a
     * save is triggered by some total-count or data-flow increment.
     */
    public void incDataCopyReadFailedCount() {
        dcr_failed_count.incrementAndGet();
    }

    public void incDataCopyTransferTotalCount() {
        dct_total_count.incrementAndGet();
        changed.set(true);
    }

    public void incDataCopyTransferFailedCount() {
        dct_failed_count.incrementAndGet();
    }

    public void incDataCopyWriteTotalCount() {
        dcw_total_count.incrementAndGet();
        changed.set(true);
    }

    public void incDataCopyWriteFailedCount() {
        dcw_failed_count.incrementAndGet();
    }

    public void incServiceFlowTotalCount() {
        sf_total_count.incrementAndGet();
        changed.set(true);
    }

    public void incServiceFlowFailedCount() {
        sf_failed_count.incrementAndGet();
    }

    public void incApiTotalCount() {
        api_total_count.incrementAndGet();
        changed.set(true);
    }

    public void incApiFailedCount() {
        api_failed_count.incrementAndGet();
    }


    private boolean isChanged() {
        // Reads and clears the flag in one atomic step, so two overlapping saves cannot both see
        // true for the same set of increments.
        return changed.getAndSet(false);
    }

    private long getMqPubishedCount() {
        return mq_pubished_count.getAndSet(0);
    }

    private long getMqConsumedCount() {
        return mq_consumed_count.getAndSet(0);
    }

    private long getMqPublishedBytes() {
        return mq_published_bytes.getAndSet(0);
    }

    private long getMqConsumedBytes() {
        return mq_consumed_bytes.getAndSet(0);
    }

    private long getDataCopyReadTotalCount() {
        return dcr_total_count.getAndSet(0);
    }

    private long getDataCopyReadFailedCount() {
        return dcr_failed_count.getAndSet(0);
    }

    private long getDataCopyTransferTotalCount() {
        return dct_total_count.getAndSet(0);
    }

    private long getDataCopyTransferFailedCount() {
        return dct_failed_count.getAndSet(0);
    }

    private long getDataCopyWriteTotalCount() {
        return dcw_total_count.getAndSet(0);
    }

    private long getDataCopyWriteFailedCount() {
        return dcw_failed_count.getAndSet(0);
    }

    private long getServiceFlowTotalCount() {
        return sf_total_count.getAndSet(0);
    }

    private long getServiceFlowFailedCount() {
        return sf_failed_count.getAndSet(0);
    }

    private long getApiTotalCount() {
        return api_total_count.getAndSet(0);
    }

    private long getApiFailedCount() {
        return api_failed_count.getAndSet(0);
    }

    public static IscRuntimeInfo get() {
        // Instances are keyed by the account id of the current RequestContext. On a miss a new
        // instance is inserted and a job for it is submitted with delay 180; after that, createJob
        // reschedules the job with delay 360 each time it runs.
        String account = RequestContext.get().getAccountId();
        IscRuntimeInfo info = cache.get(account);
        if (info == null) {
            info = cache.putIfAbsent(account, new IscRuntimeInfo());
            ScheduleManager.submit(createJob(info), 180);
        }
        return info;
    }

    private static LightTask createJob(final IscRuntimeInfo info) {
        return new LightTask() {

            private String id = UUID.randomUUID().toString();

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void run() {
                // Once get() no longer returns this instance, for example after clear(), the job
                // returns without rescheduling, so abandoned instances stop being saved.
                if (info != IscRuntimeInfo.get()) {
                    return;
                }
                try {
                    saveRuntimeInfo(info);
                } catch (Exception e) {
                	logger.warn("保存集成云运行时统计信息失败", e);
                } finally {
                    // Resubmitting in finally keeps the loop going even when saving throws.
                    ScheduleManager.submit(this, 360);
                }
            }
        };
    }

    private static void saveRuntimeInfo(IscRuntimeInfo info) {
        // No row is written when no flagged increment occurred. Pending failed or byte counts stay
        // in their counters for a later save.
        if (!info.isChanged()) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_runtime_stat");

        // Each getter resets its counter, so the values stored are the amounts for this interval.
        // An increment that lands after its counter has been read goes into the next record.
        obj.set("api_failed_count", info.getApiFailedCount());
        obj.set("api_total_count", info.getApiTotalCount());

        obj.set("dcr_failed_count", info.getDataCopyReadFailedCount());
        obj.set("dcr_total_count", info.getDataCopyReadTotalCount());

        obj.set("dct_failed_count", info.getDataCopyTransferFailedCount());
        obj.set("dct_total_count", info.getDataCopyTransferTotalCount());

        obj.set("dcw_failed_count", info.getDataCopyWriteFailedCount());
        obj.set("dcw_total_count", info.getDataCopyWriteTotalCount());

        obj.set("mq_consumed_bytes", info.getMqConsumedBytes());
        obj.set("mq_consumed_count", info.getMqConsumedCount());

        obj.set("mq_published_bytes", info.getMqPublishedBytes());
        obj.set("mq_pubished_count", info.getMqPubishedCount());

        obj.set("sf_failed_count", info.getServiceFlowFailedCount());
        obj.set("sf_total_count", info.getServiceFlowTotalCount());

        obj.set("df_fiber_count", info.getDataFlowFiberCount());
        obj.set("df_fiber_complete_count", info.getDataFlowFiberCompleteCount());
        obj.set("df_stream_count", info.getDataFlowStreamCount());
        obj.set("df_execute_total_count", info.getDataFlowExecuteTotalCount());
        obj.set("df_execute_failed_count", info.getDataFlowExecuteFailedCount());

        Calendar date = Calendar.getInstance();
        Timestamp now = new Timestamp(date.getTimeInMillis());
        obj.set("created_time", now);
        // The hour and day keys are the current time formatted as yyyyMMddHH and yyyyMMdd, passed
        // through D.i.
        obj.set("period_hour", D.i(new SimpleDateFormat("yyyyMMddHH").format(now)));
        obj.set("period_day", D.i(new SimpleDateFormat("yyyyMMdd").format(now)));

        DecimalFormat f2 = new DecimalFormat("00");
        int year = date.get(Calendar.YEAR);
        // Week, month and quarter append a two-digit number to the year. Calendar.MONTH is
        // zero-based, so month index 7 gives the suffix 08 for the month and, through 7/3+1=3, the
        // suffix 03 for the quarter.
        obj.set("period_week", D.i(year + f2.format(date.get(Calendar.WEEK_OF_YEAR))));
        obj.set("period_month", D.i(year + f2.format(date.get(Calendar.MONTH) + 1)));
        obj.set("period_quarter", D.i(year + f2.format(date.get(Calendar.MONTH) / 3 + 1)));
        obj.set("period_year", year);

        // The server id is passed through StringUtil.trim with a limit of 100.
        obj.set("server", StringUtil.trim(NetUtil.getServerId(), 100));

        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    public static void clear() {
        // Emptying the cache also ends every scheduled save job at its next run, because of the
        // identity check in createJob.
        cache.clear();
    }

    /**
     * Holds one instance per account id. The instance remains until clear() is called.
     */
    private static final ReadLockFreeMap<String, IscRuntimeInfo> cache = new ReadLockFreeMap<String, IscRuntimeInfo>();
    private static Log logger = LogFactory.getLog(DataCopyTask.class);

}
