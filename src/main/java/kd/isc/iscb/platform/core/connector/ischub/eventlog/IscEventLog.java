/*
 * Builds unsaved isc_event_log records and handles long text that is stored twice: a truncated
 * main column plus a full _tag column. create stamps the ids, subscriber and event, stores the
 * data as JSON through that scheme, links the record into an event chain and marks it waiting.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;

/**
 * Hub事件日志（isc_event_log）：事件源的一次事件对一个订阅方案的触发记录，由 IscEventJob 异步执行。
 * 状态 state：W 待执行，S 成功，F 失败。
 */
public class IscEventLog {

    public static final String ENTITY = "isc_event_log";
    public static final String STATE_WAITING = "W";
    public static final String STATE_SUCCESS = "S";
    public static final String STATE_FAILED = "F";

    private static final int MAX_LENGTH = 1000;

    private IscEventLog() {
    }

    /**
     * 创建（不保存）事件日志
     *
     * @param extendInfo 事件链信息：本事件由前一个事件触发的方案产生时不为空
     */
    public static DynamicObject create(String evtSchemaType, long evtSchemaId, String action, String triggerType,
            long triggerId, Map<String, Object> data, EventLogExtendInfo extendInfo) {
        long id = IDService.get().genLongId();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("id", id);
        log.set("evt_schema_type", evtSchemaType);
        log.set("evt_schema_id", evtSchemaId);
        log.set("action", action);
        log.set("trigger_type", triggerType);
        log.set("trigger_id", triggerId);
        setTagField(log, "data", data == null ? null : Json.toString(data));
        EventLogExtendInfo chain;
        // With no predecessor, or one without an id, a new chain starts: this log is its own root,
        // the parent is 0, and the TTL is 16 unless the caller supplied one.
        if (extendInfo == null || extendInfo.getMyId() == 0) {
            chain = new EventLogExtendInfo(evtSchemaType, evtSchemaId, id, id, 0,
                    extendInfo == null ? 16 : extendInfo.getTtl());
        } else {
            // A chained log inherits the root, or takes the predecessor as root when the
            // predecessor started the chain, and spends one TTL step. For example, myId 7, rootId
            // 0 and ttl 16 give root 7, parent 7 and ttl 15.
            long root = extendInfo.getRootId() == 0 ? extendInfo.getMyId() : extendInfo.getRootId();
            chain = new EventLogExtendInfo(evtSchemaType, evtSchemaId, id, root, extendInfo.getMyId(),
                    extendInfo.getTtl() - 1);
        }
        log.set("ext_info", Json.toString(chain.toMap()));
        log.set("state", STATE_WAITING);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        log.set("create_time", now);
        log.set("modify_time", now);
        return log;
    }

    public static void setTagField(DynamicObject obj, String fieldName, String value) {
        // Text over 1000 characters keeps its first 1000 in the main column and goes whole into
        // _tag; shorter text clears _tag so no stale full value remains.
        if (value != null && value.length() > MAX_LENGTH) {
            obj.set(fieldName, value.substring(0, MAX_LENGTH));
            obj.set(fieldName + "_tag", value);
        } else {
            obj.set(fieldName, value);
            obj.set(fieldName + "_tag", null);
        }
    }

    public static String getTagField(DynamicObject obj, String fieldName) {
        String tag = obj.getString(fieldName + "_tag");
        // Prefers the full _tag text and falls back to the main column when the tag is null or
        // empty.
        return tag != null && !tag.isEmpty() ? tag : obj.getString(fieldName);
    }
}
