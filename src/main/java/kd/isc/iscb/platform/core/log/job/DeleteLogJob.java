/*
 * Runs one log-clearing batch from a JSON parameter string. run decodes the log types, range
 * values and an all-state flag. It asks ClearLogUtil for the total to delete, then hands the same
 * inputs and the shared index counter to ClearLogUtil.handleDelete. refreshProgress and
 * getRealtimeProgress compare that counter with the stored total, so they report 0/0 until run has
 * set the total. DeleteLogJobFactory rebuilds the job from its title and parameter string, without
 * a page cache.
 */
package kd.isc.iscb.platform.core.log.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.log.ClearLogUtil;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * 清理日志批量任务
 *
 */
public class DeleteLogJob implements Job {

    /** 清理日志批量工厂类 */
    public static final JobFactory FACTORY = new DeleteLogJobFactory();

    /** 批量任务的当前索引 */
    private AtomicInteger index = new AtomicInteger(0);

    /** 参数 */
    private String params;

    /** 任务标题 */
    private String title;

    /** 任务总数 */
    private long counts;

    /** 页面缓存 */
    private IPageCache pageCache;


    /**
     * Used by DeleteLogJobFactory.restore, so pageCache stays null here and run passes that null
     * on to ClearLogUtil.
     */
    public DeleteLogJob(String params, String title) {
        this.params = params;
        this.title = title;
    }

    public DeleteLogJob(String params, String title, IPageCache pageCache) {
        this.params = params;
        this.title = title;
        this.pageCache = pageCache;
    }

    @Override
    public void run() {
        // The JSON must carry both range and params, because getRange and getLogEnumMap call
        // size() on them directly. The local params shadows the field, so getParam still returns
        // the raw JSON.
        Map<String, Object> map = (Map) Json.toObject(params);
        List<String> range = (List) map.get("range");
        Map<String, String> params = (Map) map.get("params");
        boolean isAllState = D.x(map.get("isAllState"));
        // The total is fixed before deleting starts. Each helper call builds fresh collections
        // from the same decoded input.
        counts = ClearLogUtil.getAllCounts(getLogEnumMap(params), getRange(range), isAllState);
        ClearLogUtil.handleDelete(getLogEnumMap(params), getRange(range), isAllState, pageCache, index);
    }

    private Map<String, LogEnum> getLogEnumMap(Map<String, String> map) {
        final Map<String, LogEnum> logEnumMap = new HashMap<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Keys are kept as given; each value must be a constant name that LogEnum.valueOf
            // accepts.
            logEnumMap.put(entry.getKey(), LogEnum.valueOf(entry.getValue()));
        }
        return logEnumMap;
    }

    private List<Object> getRange(List<String> list) {
        final List<Object> range = new ArrayList<>(list.size());
        for (String s : list) {
            // Each range string is converted by D.t, and the list keeps the input order.
            range.add(D.t(s));
        }
        return range;
    }

    @Override
    public String getJobSummary() {
        return ResManager.loadKDString("清理日志已完成，请关闭页面查看结果", "DeleteLogJob_0", "isc-iscb-platform-core", new Object[0]);
    }

    @Override
    public String refreshProgress() {
        final StringBuilder sb = new StringBuilder();
        // For example, 120 done out of 500 gives 120/500.
        sb.append(index.get()).append('/').append(counts);
        return sb.toString();
    }

    @Override
    public Progress getRealtimeProgress() {
        int completed = index.get();
        String desc = String.format(ResManager.loadKDString("清理日志正在进行：%1$s/%2$s", "DeleteLogJob_2", "isc-iscb-platform-core", new Object[0]), completed, counts);
        return new Progress(counts, completed, desc);
    }

    /**
     * Every instance gets the same owner id, the murmur hash of the UTF-8 bytes of DELETE_LOG, so
     * the id marks the job type rather than one run.
     */
    @Override
    public final long getOwnerId() {
        // 持有者ID，由任务类型计算
        return Hash.mur64(FACTORY.getType().getBytes(D.UTF_8));
    }

    @Override
    public String getParam() {
        return params;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }
}
