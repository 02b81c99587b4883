/*
 * Tracks in a set which account ids have event listening initialised in this JVM. Invalidation is
 * broadcast, so every node that receives the message drops the account id from its own set.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.mq.broadcast.BroadcastService;

/**
 * 业务事件监听的初始化状态（按数据中心）：未初始化的数据中心在首个业务事件到达时由 IscBizListener.init 加载事件订阅。
 * 订阅变化后清除状态，并通知集群其他节点。
 */
public class CacheManager {

    /**
     * A concurrent key set lets request threads and the broadcast receiver add, check and remove
     * ids without extra locking.
     */
    private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();

    private CacheManager() {
    }

    public static boolean isInitialized(RequestContext rc) {
        return INITIALIZED.contains(rc.getAccountId());
    }

    static void markInitialized(String accountId) {
        INITIALIZED.add(accountId);
    }

    public static void removeEventCache(RequestContext rc) {
        // Receiving nodes call removeEventCacheFromMQ by the name given here as a string. That
        // method's name and its single String parameter must stay in step with this call.
        BroadcastService.broadcastMessageWithApp("iscb", CacheManager.class.getName(), "removeEventCacheFromMQ",
                new String[]{rc.getAccountId()});
    }

    /** 集群广播的接收方 */
    public static void removeEventCacheFromMQ(String accountId) {
        // Removing an id that is not present does nothing, so duplicate broadcasts need no guard.
        INITIALIZED.remove(accountId);
    }
}
