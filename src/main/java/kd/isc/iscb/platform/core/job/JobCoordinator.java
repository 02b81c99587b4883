/*
 * Lets nodes tell each other which job mutexes were touched, so other nodes can try to load
 * waiting jobs. notifyOtherServer collects mutex ids per account in a shared static map. A
 * periodically rescheduled coordinator task drains that map and broadcasts each account's set.
 * Every receiving node runs mqNotifyJobLoader, which checks JobMutex and wakes JobLoader. init
 * starts one coordinator lazily per JVM; mqSstartImmediately is a broadcast entry point that
 * enqueues one restored job directly.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class JobCoordinator implements DaemonTask {

    private String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        try {
            // takeMutexes hands over the collected map under the class lock, so broadcasting here
            // runs outside the lock while new notifications go into a fresh map.
            for (Map.Entry<String, Pair<String, Set<Long>>> e : takeMutexes().entrySet()) {
                String account = e.getKey();
                String tenant = e.getValue().getKey();
                Set<Long> mutexIds = e.getValue().getValue();

                Object[] params = new Object[] {account, tenant, mutexIds};
                String clazz = JobCoordinator.class.getName();
                // The target is named by class and method name string, with params in the order
                // account, tenant, mutexIds; renaming mqNotifyJobLoader or changing its parameters
                // breaks delivery.
                BroadcastService.broadcastMessageWithApp("iscb", clazz, "mqNotifyJobLoader", params);
            }
        } finally {
            // Rescheduling in finally keeps the coordinator cycling even when a broadcast throws.
            ScheduleManager.submit(this, getInterval());
        }
    }

    private int getInterval() {
        int interval;
        try {
            interval = D.i(ContextUtil.getTenantProperty("isc_job_coordinate_interval"));
        } catch (Throwable e) {
            interval = 5;
        }
        // An unreadable property falls back to 5, and a value of zero or less also gives 5.
        return interval <= 0 ? 5 : interval;
    }

    public static void mqNotifyJobLoader(final String account, final String tenant, final Set<Long> mutexIds) {
        init();
        RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
        ScheduleManager.submit(new DaemonTask() {

            private String id = UUID.randomUUID().toString();

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void run() {
                // The check runs later on the scheduler, in the account's request context, not on
                // the message thread.
                if (JobMutex.isExecutableOnThisServer(mutexIds)) {
                    JobLoader.notify(System.currentTimeMillis());
                }
            }
        }, ctx, 1);
    }

    private synchronized static Map<String, Pair<String, Set<Long>>> takeMutexes() {
        // Swapping in a new map rather than clearing it lets the caller use the old map after the
        // lock is released; an empty map returns a shared empty instance without a swap.
        Map<String, Pair<String, Set<Long>>> current = JobCoordinator.mutexes;
        if (current.isEmpty()) {
            return Collections.emptyMap();
        }
        JobCoordinator.mutexes = new HashMap<String, Pair<String, Set<Long>>>();
        return current;
    }

    /**
     * The tenant recorded for an account is the one from the first call after each drain; later
     * calls only add the job's mutex value, whatever it is, to the set.
     */
    synchronized static void notifyOtherServer(Job job) {
        init();
        RequestContext ctx = RequestContext.get();
        String account = ctx.getAccountId();
        Pair<String, Set<Long>> p = mutexes.get(account);
        if (p == null) {
            p = new Pair<String, Set<Long>>(ctx.getTenantId(),new HashSet<Long>());
            mutexes.put(account, p);
        }
        p.getValue().add(job.getMutex());
    }

    private synchronized static void clear() {
        JobCoordinator.mutexes.clear();
    }

    /**
     * Keyed by account id; each value pairs the tenant id with the mutex ids collected since the
     * last drain. Guarded by the class lock.
     */
    private static Map<String, Pair<String, Set<Long>>> mutexes = new HashMap<String, Pair<String, Set<Long>>>();

    public static void mqSstartImmediately(String tenant, String account, String userId, String userName, long jobId) {
        init();
        RequestContext ctx = ContextUtil.createRequestContext(account, tenant, userId, userName);
        // The context is restored before JobLoader.restore, which needs the request context of the
        // message's tenant and account.
        RequestContextCreator.restoreForMQ(ctx);

        Job job = JobLoader.restore(jobId);
        if (JobMutex.isExecutableOnThisServer(job)) {
            JobLoader.enqueueDirectly(jobId, job);
        }
    }

    private volatile static boolean initiated = false;

    /**
     * The volatile flag is checked without the lock and again inside init0, so concurrent first
     * calls submit only one coordinator.
     */
    private static void init() {
        if (!initiated) {
            init0();
        }
    }

    private synchronized static void init0() {
        if (!initiated) {
            ScheduleManager.submit(new JobCoordinator(), 5);
            initiated = true;
        }
    }
}
