/*
 * Keeps an in-memory index of event subscriptions for each data center, keyed by account id, then
 * source type, source id and event name, with subscription lists at the leaves. get builds a data
 * center's index on first use. resetCache rebuilds the current index, and resetCacheFromMQ either
 * rebuilds it or drops another account's so that its next lookup reloads it. find merges bindings
 * on one source with bindings on every source of its type.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Hub事件订阅（isc_res_evt_bnd）的缓存，按数据中心：事件源类型 -> 事件源ID（0 表示该类型的全部）-> 事件 -> 订阅
 */
public class HubEventBindingCache {

    private static final String ISC_RES_EVT_BND = "isc_res_evt_bnd";

    /**
     * Only this outer map is concurrent; each inner index is built completely by load before it is
     * published and is not modified afterwards.
     */
    private static final Map<String, Map<String, Map<Long, Map<String, List<EventRequest>>>>> CACHE = new ConcurrentHashMap<String, Map<String, Map<Long, Map<String, List<EventRequest>>>>>();

    private HubEventBindingCache() {
    }

    /** 重新加载当前数据中心的订阅 */
    public static void resetCache() {
        CACHE.put(RequestContext.get().getAccountId(), load());
    }

    /** 集群广播的接收方：在指定数据中心的上下文中重新加载 */
    public static void resetCacheFromMQ(String accountId, String tenantId) {
        RequestContext rc = RequestContext.get();
        // load queries through the current request context, so only that data center can be
        // rebuilt here; any other account's entry is dropped and reloaded lazily.
        if (rc != null && accountId.equals(rc.getAccountId())) {
            resetCache();
        } else {
            CACHE.remove(accountId);
        }
    }

    /** 该类型的事件源是否被订阅 */
    public static boolean needListen(String evtSchemaType) {
        Map<Long, Map<String, List<EventRequest>>> schemas = get().get(evtSchemaType);
        return schemas != null && !schemas.isEmpty();
    }

    /** 订阅了事件源某事件的方案（含订阅了该类型全部事件源的） */
    public static List<EventRequest> find(String evtSchemaType, long evtSchemaId, String action) {
        Map<Long, Map<String, List<EventRequest>>> schemas = get().get(evtSchemaType);
        if (schemas == null) {
            return Collections.emptyList();
        }
        List<EventRequest> list = new ArrayList<EventRequest>();
        add(list, schemas.get(evtSchemaId), action);
        // Id 0 holds bindings on every source of the type, so it is merged in after the exact id.
        // For example, find(t, 5, a) returns id 5's list and then id 0's, while a caller passing 0
        // gets id 0's list once.
        if (evtSchemaId != 0) {
            add(list, schemas.get(0L), action);
        }
        return list;
    }

    private static void add(List<EventRequest> list, Map<String, List<EventRequest>> events, String action) {
        if (events != null) {
            List<EventRequest> requests = events.get(action);
            if (requests != null) {
                list.addAll(requests);
            }
        }
    }

    private static Map<String, Map<Long, Map<String, List<EventRequest>>>> get() {
        String accountId = RequestContext.get().getAccountId();
        Map<String, Map<Long, Map<String, List<EventRequest>>>> map = CACHE.get(accountId);
        if (map == null) {
            map = load();
            CACHE.put(accountId, map);
        }
        return map;
    }

    private static Map<String, Map<Long, Map<String, List<EventRequest>>>> load() {
        Map<String, Map<Long, Map<String, List<EventRequest>>>> map = new HashMap<String, Map<Long, Map<String, List<EventRequest>>>>();
        // 所需字段过长时存于 required_fields_tag（见 HubEventBindingUtil.setTagField）
        boolean hasTag = EntityMetadataCache.getDataEntityType(ISC_RES_EVT_BND).getProperties()
                .get("required_fields_tag") != null;
        // The tag column is queried only when the entity defines it, so loading still works
        // without that property.
        String fields = "evt_schema_type,all_evt_schema,evt_schema,trigger_type,trigger,events,required_fields"
                + (hasTag ? ",required_fields_tag" : "");
        for (DynamicObject row : QueryServiceHelper.query(ISC_RES_EVT_BND, fields, null)) {
            String type = row.getString("evt_schema_type");
            String events = row.getString("events");
            // Rows lacking a source type or an event list cannot be indexed and are skipped.
            if (type == null || events == null) {
                continue;
            }
            // Bindings that take the all_evt_schema branch are filed under id 0, the fallback key
            // that find merges in.
            long schemaId = D.x(row.get("all_evt_schema")) ? 0L : D.l(row.get("evt_schema"));
            String required = hasTag ? D.s(row.get("required_fields_tag")) : null;
            if (required == null) {
                required = D.s(row.get("required_fields"));
            }
            List<String> eventList = new ArrayList<String>();
            // Events are comma separated and each kept piece is trimmed, so "save, audit" files
            // the binding under save and under audit.
            for (String e : events.split(",")) {
                if (D.s(e) != null) {
                    eventList.add(e.trim());
                }
            }
            EventRequest request = new EventRequest(row.getString("trigger_type"), D.l(row.get("trigger")),
                    eventList, required == null ? null : Json.toObject(required));
            Map<String, List<EventRequest>> byEvent = map.computeIfAbsent(type, k -> new HashMap<Long, Map<String, List<EventRequest>>>())
                    .computeIfAbsent(schemaId, k -> new HashMap<String, List<EventRequest>>());
            for (String e : eventList) {
                // One request object is shared by all of its events, so a binding for two events
                // appears in both lists.
                byEvent.computeIfAbsent(e, k -> new ArrayList<EventRequest>()).add(request);
            }
        }
        return map;
    }
}
