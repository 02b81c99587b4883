/*
 * Samples the light, big and mutex task queue sizes once a minute. It marks the cluster as busy in
 * a shared cache while the averaged samples exceed configured thresholds. Each run stores fresh
 * samples, calls check to compare averages, and reschedules itself. The cache key is written with
 * a timeout when busy and removed once the load falls. A separate print counter limits how often
 * the busy warning and cache write repeat.
 */
package kd.isc.iscb.platform.core.job;

import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.MutexTaskManager;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.data.Counter;
import kd.isc.iscb.util.dt.D;

/**
 * <h1>检测集成云是否忙碌</h1>
 * <p>通过监控大任务、小任务及互斥任务的队列长度来判断集成云是否繁忙.</p>
 * <h2>使用说明</h2>
 * <p>可通过系统属性提供大小任务队列的繁忙阈值（单位：个），未提供时使用默认值，参数项如下</p>
 * <pre>
 * smallTaskThreshold
 * bigTaskThreshold
 * </pre>
 */
public class CheckIfSystemIsBusy implements DaemonTask {

    private String id = UUID.randomUUID().toString();

    private static Log logger = LogFactory.getLog(CheckIfSystemIsBusy.class);

    /**
     * This cache is shared across nodes, so any node can set or clear the busy flag for its
     * cluster.
     */
    private static final DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            "ISCB_BUSY_SIGN");

    private static final int INTERVALS = 10;

    /**
     * One counter per queue kind, each built with a 60-second span and INTERVALS slots; avg() over
     * these is compared with the thresholds.
     */
    private Counter smallTaskCounter = new Counter(60 * 1000, INTERVALS);
    private Counter bigTaskCounter = new Counter(60 * 1000, INTERVALS);
    private Counter mutexTaskCounter = new Counter(60 * 1000, INTERVALS);

    /**
     * A property value that yields zero or less falls back to the defaults applied in the
     * constructor: 100 for light tasks, 50 for big tasks.
     */
    private int smallTaskThreshold = D.i(System.getProperty("smallTaskThreshold"));
    private int bigTaskThreshold;

    private Counter printCounter;
    private String notifyKey;

    public CheckIfSystemIsBusy() {
        if (smallTaskThreshold <= 0) {
            smallTaskThreshold = 100;
        }

        bigTaskThreshold = D.i(System.getProperty("bigTaskThreshold"));
        if (bigTaskThreshold <= 0) {
            bigTaskThreshold = 50;
        }

        printCounter = new Counter(90 * 1000, INTERVALS);
        // The key includes the cluster name, so each cluster has its own busy flag in the shared
        // cache.
        notifyKey = "ISC_IS_BUSY:" + Instance.getClusterName();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        try {
            // Each sample is the queue size plus one, so an empty queue records 1.
            smallTaskCounter.set(LightTaskManager.getQueueSize() + 1);
            bigTaskCounter.set(TaskManager.getQueueSize() + 1);
            mutexTaskCounter.set(MutexTaskManager.getQueueSize() + 1);

            check();
        } catch (Throwable e) {
            logger.warn("check_if_system_is_busy_failed", e);
        } finally {
            // Rescheduling sits in finally so that sampling continues every 60 after a failed
            // check.
            ScheduleManager.submit(this, 60);
        }
    }

    private void check() {
        if (isBusy()) {
            // While printCounter reads above zero, repeated busy checks skip both the warning and
            // the cache refresh; inc(1) below starts that quiet period.
            if (printCounter.get() <= 0) {
                logger.warn("ISC_IS_BUSY!集成云节点繁忙。近" + INTERVALS + "分钟以来平均每分钟排队任务数为："
                        + "（大任务：" + bigTaskCounter.avg() + "个）" + "（小任务：" + smallTaskCounter.avg() + "个）"
                        + "，请及时增加节点消费。");

                // The flag expires after 60 * 15 unless it is written again, so a node that stops
                // running still lets the flag lapse.
                distributeSessionlessCache.put(notifyKey, "true", 60 * 15);
                printCounter.inc(1);
            }
        } else if (distributeSessionlessCache.contains(notifyKey)) {
            distributeSessionlessCache.remove(notifyKey);
            logger.warn("集成云节点不再繁忙。近" + INTERVALS + "分钟以来平均每分钟排队任务数为："
                    + "（大任务：" + bigTaskCounter.avg() + "个）" + "（小任务：" + smallTaskCounter.avg() + "个）"
                    + "，移除redis通知key：" + notifyKey);
        }
    }

    private boolean isBusy() {
        // The mutex queue average is compared against bigTaskThreshold, the same limit used for
        // big tasks.
        return smallTaskCounter.avg() > smallTaskThreshold
                || bigTaskCounter.avg() > bigTaskThreshold
                || mutexTaskCounter.avg() > bigTaskThreshold;
    }

}
