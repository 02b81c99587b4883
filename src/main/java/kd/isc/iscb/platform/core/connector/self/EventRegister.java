/*
 * Keeps, per data center (account id), the set of operations watched on each entity, all in one
 * static map shared across threads. register adds to an entity's set, unRegister empties that set
 * and rebuilds it from the binding table, isRegistered answers the lookup, and clear drops a whole
 * account so it can be reloaded. Entity and operation names are stored and compared in lower case
 * under the English locale, so lookups ignore case.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 苍穹实体上被监听的操作（按数据中心）：IscBizListener 只把登记过的实体操作交给事件队列。
 */
public class EventRegister {

    /**
     * Maps account id to lower-cased entity name to lower-cased operation keys; both levels are
     * concurrent, so registering and checking can run in parallel.
     */
    private static final Map<String, Map<String, Set<String>>> REGISTRY = new ConcurrentHashMap<String, Map<String, Set<String>>>();

    private EventRegister() {
    }

    /** 登记实体的监听操作（在已有的基础上追加） */
    public static void register(String entity, String[] events) {
        // Works on the account of the current request context; entries for which D.s yields null
        // are skipped, and duplicates collapse in the set.
        Set<String> set = entityEvents(RequestContext.get().getAccountId(), entity);
        for (String e : events) {
            String evt = D.s(e);
            if (evt != null) {
                set.add(evt.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    /** 实体的订阅被删除后，按绑定表中剩下的订阅重新登记该实体的监听操作 */
    public static void unRegister(Connection cn, String entity) {
        Set<String> set = entityEvents(RequestContext.get().getAccountId(), entity);
        // Clearing first drops operations whose bindings were removed; each remaining row's
        // comma-separated fevents is then added back through register.
        set.clear();
        String sql = "SELECT fevents FROM T_ISCB_CON_EVT_BND WHERE fentity = ?";
        for (DataRow row : DbUtil.executeList(cn, sql, Collections.<Object>singletonList(entity),
                Collections.singletonList(Types.VARCHAR))) {
            String events = D.s(row.get("fevents"));
            if (events != null) {
                register(entity, events.split(","));
            }
        }
    }

    public static boolean isRegistered(String accountId, String entity, String operation) {
        Map<String, Set<String>> entities = REGISTRY.get(accountId);
        // An unknown account, or a null entity or operation, counts as not registered rather than
        // failing.
        if (entities == null || entity == null || operation == null) {
            return false;
        }
        Set<String> set = entities.get(entity.toLowerCase(Locale.ENGLISH));
        return set != null && set.contains(operation.toLowerCase(Locale.ENGLISH));
    }

    static void clear(String accountId) {
        REGISTRY.remove(accountId);
    }

    private static Set<String> entityEvents(String accountId, String entity) {
        Map<String, Set<String>> entities = REGISTRY.computeIfAbsent(accountId,
                k -> new ConcurrentHashMap<String, Set<String>>());
        return entities.computeIfAbsent(entity.toLowerCase(Locale.ENGLISH), k -> ConcurrentHashMap.newKeySet());
    }
}
