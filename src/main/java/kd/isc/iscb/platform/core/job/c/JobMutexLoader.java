/*
 * Shares job mutex capacity among the online server instances of a cluster. As a scheduled daemon
 * task it reads every GLOBAL mutex instance row, puts rows this server already holds first, locks
 * up to a fair share of them through distributed locks and releases any it holds beyond that
 * share. LOCAL mutexes get their thread count only on servers whose app IDs match. The slot count
 * per mutex is then passed to JobMutex.refresh. Held locks live in a static map keyed by account,
 * so locking, unlocking and clearing need a RequestContext for that account.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.job.JobMutex;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class JobMutexLoader implements DaemonTask {
    /**
     * Account ID to (lock key to held DLock); lock adds entries, while unlock and clear remove
     * them.
     */
    private static final Map<String, Map<String, DLock>> ALL_LOCKS = new ConcurrentHashMap<String, Map<String, DLock>>();

    /**
     * Schedules a load on this instance, then broadcasts the same mqRefresh call by name with the
     * tenant and account so instances receiving the "iscb" broadcast schedule their own load.
     */
    public static void refreshAll() {
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx.getTenantId();
        String accountId = ctx.getAccountId();
        mqRefresh(tenantId, accountId);
        Object[] params = new Object[] { tenantId, accountId };
        BroadcastService.broadcastMessageWithApp("iscb", JobMutexLoader.class.getName(),
                "mqRefresh", params);
    }

    public static void mqRefresh(String tenantId, String accountId) {
        RequestContext ctx = ContextUtil.createRequestContext(accountId, tenantId);
        // Spreads runs across instances, e.g. a millisecond count with remainder 3 mod 7 gives a
        // delay of 4.
        int delay = (int) (System.currentTimeMillis() % 7) + 1; // 随机延迟1-7执行
        // A new loader each time gets a fresh id, so repeated submits are separate tasks.
        ScheduleManager.submit(new JobMutexLoader(), ctx, delay);
    }

    private final String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        // Mutex id to the number of slots this server may use for it.
        Map<Long, Integer> counterMap = new HashMap<Long, Integer>();
        int releasedMutexInsCount = applyGlobalMutexInstances(counterMap); // GLOBAL类型
        applyLocalMutexInstances(counterMap); // LOCAL类型
        // Freed rows can only be taken by other instances if they also rerun the load.
        if (releasedMutexInsCount > 0) { // 本机释放了占用，通知其他实例刷新
            refreshAll();
        }
        JobMutex.refresh(counterMap);
    }

    private void applyLocalMutexInstances(Map<Long, Integer> counterMap) {
        List<DataRow> mutexes = queryLocalMutexes();
        for (DataRow row : mutexes) {
            Long mutexId = D.l(row.get("fid"));
            int maxThreads = getMaxThreads(row);
            counterMap.put(mutexId, maxThreads);
        }
    }

    /**
     * A qualifying server gets at least one slot, e.g. fmax_threads 0 gives 1 and 4 gives 4; other
     * servers get 0, so the mutex is still listed but blocked.
     */
    private int getMaxThreads(DataRow row) {
        if (isExecutableOnThisServer(row)) {
            return Math.max(1, D.i(row.get("fmax_threads")));
        } else {
            return 0;
        }
    }

    /**
     * A null or "*" appid matches any server, cluster app IDs match ignoring case, and the virtual
     * app ID property must match exactly; if that property is unset, the last test is false.
     */
    private boolean isExecutableOnThisServer(DataRow row) {
        String appid = D.s(row.get("fappid"));
        if (appid == null) {
            return true; // 默认支持所有应用
        }
        if ("*".equals(appid)) {
            return true; // 支持所有应用
        }
        String[] appIds = Instance.getAppIds();
        if (appIds != null) {
            for (String s : appIds) {
                if (appid.equalsIgnoreCase(s)) {
                    return true; // 集群中匹配应用ID
                }
            }
        }
        return appid.equals(System.getProperty("ISC_JOB_ENGINE_APP_ID")); // 虚拟的应用ID
    }

    /**
     * If the property is unset, string concatenation appends the text "null" after the ";".
     */
    static String getAppIds() {
        String appIds = StringUtil.join(Instance.getAppIds());
        String tmp = System.getProperty("ISC_JOB_ENGINE_APP_ID");
        return appIds + ";" + tmp; // 应用ID与虚拟应用ID用";"拼接
    }

    private int applyGlobalMutexInstances(Map<Long, Integer> counterMap) {
        List<DataRow> mutexInstances = queryGlobalMutexInstances();
        final String currentServerIns = TaskManager.getInstanceId();
        // Rows held by other instances get 1000000000 added to their fseq, so this server's own
        // rows are visited first and kept, e.g. own seq 5 sorts as 5 and another's seq 2 as
        // 1000000002; the sort is stable, so ties keep fseq order.
        Collections.sort(mutexInstances, new Comparator<DataRow>() {
            @Override
            public int compare(DataRow rowa, DataRow rowb) {
                int a = D.i(rowa.get("fseq")) + (currentServerIns.equals(rowa.get("finstance")) ? 0 : 1000000000);
                int b = D.i(rowb.get("fseq")) + (currentServerIns.equals(rowb.get("finstance")) ? 0 : 1000000000);
                return Integer.compare(a, b);
            }
        });

        int serverInstanceCount = queryInstanceCount();
        // Fair share is rows over online instances, rounded up: 10 rows on 3 instances gives
        // ceil(3.33) = 4. With zero online instances the division is infinite and the cast gives
        // Integer.MAX_VALUE, so every row is tried.
        int maxMutexInsCount = Math.max(1, (int) Math.ceil((double) mutexInstances.size() / serverInstanceCount));
        int occupiedMutexInsCount = 0;
        int releasedMutexInsCount = 0;
        for (DataRow row : mutexInstances) {
            Long mutexId = D.l(row.get("fid"));
            // Every global mutex gets an entry, so a mutex with nothing locked here reports 0
            // slots rather than being absent.
            counterMap.putIfAbsent(mutexId, 0);

            // The count rises only on a successful lock, so rows whose lock fails let the loop
            // keep trying later rows until the share is filled.
            if (occupiedMutexInsCount < maxMutexInsCount) {
                occupiedMutexInsCount = tryOccupyMutexInstance(row, counterMap, mutexId, currentServerIns,
                        occupiedMutexInsCount);
            } else {
                // Rows beyond the share are released only if this server holds their lock; unlock
                // returns false otherwise.
                releasedMutexInsCount = tryReleaseMutexInstance(row, currentServerIns, releasedMutexInsCount);
            }

        }
        return releasedMutexInsCount;
    }

    /**
     * The returned count includes only locks actually dropped here; the row's owner columns are
     * cleared only when they name this instance.
     */
    private int tryReleaseMutexInstance(DataRow row, String currentServerIns, int releasedMutexInsCount) {
        if (unlock(row)) {
            releasedMutexInsCount += 1;
            if (currentServerIns.equals(row.get("finstance"))) {
                setUnoccupied(row);
            }
        }
        return releasedMutexInsCount;
    }

    /**
     * Increments the mutex's slot count per locked row; the owner columns are written only when
     * the row does not already name this instance.
     */
    private int tryOccupyMutexInstance(DataRow row, Map<Long, Integer> counterMap, Long mutexId,
            String currentServerIns, int occupiedMutexInsCount) {
        if (lock(row)) {
            occupiedMutexInsCount += 1;
            counterMap.put(mutexId, counterMap.get(mutexId) + 1);
            if (!currentServerIns.equals(row.get("finstance"))) {
                setOccupied(row, currentServerIns);
            }
        }
        return occupiedMutexInsCount;
    }

    private void setUnoccupied(DataRow row) {
        // Owner columns are reset to a single space rather than null.
        String sql = "UPDATE t_isc_job_mutex_instance SET finstance = ' ', fip = ' ', flast_modified_time= null,foccupied_time=null WHERE fentryid=?";
        List<Object> params = Collections.singletonList(row.get("fentryid"));
        List<Integer> types = Collections.singletonList(Types.BIGINT);

        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, params, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void setOccupied(DataRow row, String currentInstanceId) {
        String sql = "UPDATE t_isc_job_mutex_instance SET finstance = ?, fip=?, flast_modified_time=?,foccupied_time=? WHERE fentryid=?";
        // The same timestamp is stored as both last-modified and occupied time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String fip = NetUtil.getServerId();
        List<Object> params = Arrays.asList(currentInstanceId, fip, now, now, row.get("fentryid"));
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
                Types.BIGINT);

        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, params, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private int queryInstanceCount() {
        String cluster = TaskManager.getClusterId();
        // Counts online instances whose id ends in "@" plus this cluster id.
        String sql = "SELECT count(*) AS c FROM T_ISCB_SERVER_INSTANCE where finstance_id LIKE ? and fis_online='1'";
        List<Object> params = Collections.<Object> singletonList("%@" + cluster);
        List<Integer> types = Collections.singletonList(Types.VARCHAR);

        Connection cn = TX.getConnection("ISCB", true);
        try {
            return D.i(DbUtil.executeScalar(cn, sql, params, types));
        } finally {
            DbUtil.close(cn);
        }
    }

    private List<DataRow> queryGlobalMutexInstances() {
        // This fseq order is the starting order for the re-sort in applyGlobalMutexInstances.
        String sql = "SELECT fentryid, fid, fseq, finstance FROM t_isc_job_mutex_instance ORDER BY fseq";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        } finally {
            DbUtil.close(cn);
        }
    }

    private List<DataRow> queryLocalMutexes() {
        String sql = "SELECT fid, fmax_threads, fappid FROM t_isc_job_mutex WHERE fscope = 'LOCAL'";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * A lock already in this server's map counts as success without asking the lock service again;
     * a failed tryLock closes the new handle so it is not kept.
     */
    private static boolean lock(DataRow row) {
        Map<String, DLock> locks = getLockContainer();
        String key = generateKey(row);
        if (locks.containsKey(key)) {
            return true; // 本机已持有分布式锁
        }

        DLock dlock = DLock.create(key);
        if (dlock.tryLock()) {
            locks.put(key, dlock);
            return true; // 取得本集群内分布式锁
        }
        dlock.close();
        return false;
    }

    /**
     * Returns true only when this server held the lock and has now closed it.
     */
    private static boolean unlock(DataRow row) {
        Map<String, DLock> locks = getLockContainer();
        String key = generateKey(row);
        DLock dlock = locks.remove(key);
        if (dlock == null) {
            return false; // 本机未持有分布式锁
        }
        dlock.close();
        return true;
    }

    /**
     * Including the account ID keeps the same fentryid in different accounts on separate locks.
     */
    private static String generateKey(DataRow row) {
        return "isc/job/mutex/" + RequestContext.get().getAccountId() + "/" + row.get("fentryid");
    }

    /**
     * Synchronized so two threads cannot each create a map for the same account, where locks put
     * into the losing map would be lost.
     */
    private static synchronized Map<String, DLock> getLockContainer() {
        String accountId = RequestContext.get().getAccountId();
        Map<String, DLock> locks = ALL_LOCKS.get(accountId);
        if (locks == null) {
            ALL_LOCKS.put(accountId, locks = new ConcurrentHashMap<String, DLock>());
        }
        return locks;
    }

    /**
     * Drops and closes all locks for the current account; each close failure is logged so the
     * remaining locks are still closed.
     */
    public static void clear() {
        RequestContext ctx = RequestContext.get();
        String key = ctx.getAccountId();
        Map<String, DLock> map = ALL_LOCKS.remove(key);
        if (map != null) {
            for (DLock m : map.values()) {
                try {
                    m.close();
                } catch (Throwable e) {
                    logger.warn("关闭分布式锁发生异常,lock=" + m, e);
                }
            }
        }
    }

    private static Log logger = LogFactory.getLog(JobMutexLoader.class);

}
