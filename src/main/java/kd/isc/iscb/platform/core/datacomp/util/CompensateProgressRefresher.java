/*
 * Publishes the progress of a compensation run into a PageCache opened for a page id. refresh adds
 * each call's done count to the cached var_fresh total, and setCount adds to the cached success
 * and error totals, so callers pass per-batch numbers. While startprogress is absent, refresh
 * writes nothing. reset, notifyError and notifyCancel all set startprogress to "false", after
 * which refresh still writes its values but returns -1.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.text.NumberFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.Assert;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.meta.SyncProgressRefresher;
import kd.isc.iscb.util.dt.D;

public class CompensateProgressRefresher implements IProgressRefresher {

    private static Log logger = LogFactory.getLog(SyncProgressRefresher.class);

    /**
     * Every method reads or writes this cache, so a subclass using the no-argument constructor
     * must set it before any call.
     */
    protected PageCache pageCache;

    public CompensateProgressRefresher(String pageId) {
        Assert.notNull(pageId, ResManager.loadKDString("pageId不允许为空!", "CompensateProgressRefresher_0", "isc-iscb-platform-core"));

        this.pageCache = new PageCache(pageId);
    }

    protected CompensateProgressRefresher() {

    }

    /**
     * Returns the accumulated done count, or -1 once the run is stopped. Calling with 3 and then 2
     * leaves var_fresh at 5.
     */
    public int refresh(int done, int total) {
        try {
            Object start = pageCache.get("startprogress");
            if (start == null) {
                return done;
            }
            done = D.i(pageCache.get("var_fresh")) + done;

            // The +1 on both sides avoids dividing by a zero total. Done 4 of total 9 gives
            // 5*100/10 = 50, and done 0 of total 0 gives 100.
            float value = Math.min(100, (done + 1) * 100f / (total + 1));
            String progress = getNumberFormatter().format(value);
            pageCache.put("progress", progress);
            pageCache.put("totalCount", String.valueOf(total));
            pageCache.put("var_fresh", String.valueOf(done));

            // Checked after the cache writes, so the last counts are still published for a stopped
            // run.
            if (isStop()) {
                return -1;
            }
            return done;
        } catch (Throwable e) {
            logger.warn(e);
            return done;
        }
    }

    public void reset() {
        pageCache.put("text", ResManager.loadKDString("补偿完成", "CompensateProgressRefresher_1", "isc-iscb-platform-core"));
        pageCache.put("startprogress", "false");
        pageCache.put("progress", "100");
    }

    public void notifyError() {
        pageCache.put("text", ResManager.loadKDString("补偿出现异常", "CompensateProgressRefresher_2", "isc-iscb-platform-core"));
        pageCache.put("startprogress", "false");
        pageCache.put("state", "F");
    }

    /**
     * True only when startprogress holds exactly "false".
     */
    private boolean isStop() {
        String startProgress = pageCache.get("startprogress");
        return !StringUtils.isBlank(startProgress) && "false".equals(startProgress);
    }

    private static NumberFormat getNumberFormatter() {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        return numberFormat;
    }

    /**
     * Compensation does not use this variant: it writes nothing and always returns 0.
     */
    @Override
    public int refresh(int i, int total, int noExist, int noUpdate, int noSame) {
        return 0;
    }

    /**
     * Reporting 2 successes and then 3 leaves sucCount at 5.
     */
    @Override
    public void setCount(int sucCount, int errCount) {
        errCount = D.i(pageCache.get("errCount")) + errCount;
        sucCount = D.i(pageCache.get("sucCount")) + sucCount;
        pageCache.put("errCount", String.valueOf(errCount));
        pageCache.put("sucCount", String.valueOf(sucCount));
    }

    /**
     * Setting cancel to "1" tells a cancelled run apart from one ended by reset or notifyError.
     */
    @Override
    public void notifyCancel() {
        pageCache.put("text", ResManager.loadKDString("任务已撤销", "CompensateProgressRefresher_3", "isc-iscb-platform-core"));
        pageCache.put("startprogress", "false");
        pageCache.put("cancel", "1");
    }
}
