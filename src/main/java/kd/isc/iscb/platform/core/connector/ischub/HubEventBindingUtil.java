/*
 * Stores hub event bindings as rows of isc_res_evt_bnd. A row id is a hash of trigger meta type,
 * trigger id and entity full name, so save and delete address the same row for the same triple
 * without a lookup. Saving resolves the listened schema, or the "all" wildcard, rejects a scheme
 * listening to itself, deduplicates event names and stores the required fields as JSON. Callers
 * delete before saving so the derived id is free.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class HubEventBindingUtil {

    private static final String ISC_RES_EVT_BND = "isc_res_evt_bnd";

    /**
     * JSON longer than this many characters goes to the "_tag" companion field instead of the
     * plain field.
     */
    private static final int MAX_LENGTH = 1000;

    static DynamicObject saveEventBindingInfo(EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        DynamicObject bindInfo = BusinessDataServiceHelper.newDynamicObject(ISC_RES_EVT_BND);
        String triggerMetaType = getTriggerMetaType(type);
        bindInfo.set("id", generateBindInfoId(triggerMetaType, triggerId, entity));

        // The entity must contain "/"; without one, the substring start exceeds the string length
        // and throws StringIndexOutOfBoundsException.
        String[] split = entity.split("/");
        String entityType = split[0];
        String number = entity.substring(entityType.length() + 1);

        bindInfo.set("evt_schema_type", entityType);

        // "all" binds every schema of the entity type, so no single schema id is stored.
        if ("all".equals(number)) {
            bindInfo.set("all_evt_schema", true);
            bindInfo.set("evt_schema", null);
        } else {
            DynamicObject evtSchemaObj = EventSrcUtil.getDynamicObject(number, EntityMetadataCache.getDataEntityType(entityType));
            long evtSchemaId = D.l(evtSchemaObj.getPkValue());

            // Rejects, for example, a service flow with id 42 that binds to "isc_service_flow/"
            // plus its own number.
            if (triggerId == evtSchemaId && triggerMetaType.equals(entityType)) {
                // 防止方案监听自身事件又触发自身
                throw new IscBizException(ResManager.loadKDString("禁止方案监听自身事件又触发自身", "HubEventBindingUtil_0", "isc-iscb-platform-core"));
            }

            bindInfo.set("all_evt_schema", false);
            bindInfo.set("evt_schema", evtSchemaId);
        }

        bindInfo.set("trigger_type", triggerMetaType);
        bindInfo.set("trigger", triggerId);
        bindInfo.set("events", trimEventsAndConcat(events));

        // Null-safe conversion is not done here, and the JSON length decides which column holds
        // it.
        setTagField(bindInfo, "required_fields", Json.toString(requires, true));
        bindInfo.set("create_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{bindInfo});

        return bindInfo;
    }

    static void deleteEventBindingInfo(EventBindingUtil.TriggerType type, long triggerId, String entity) {
        QFilter qFilter = new QFilter("id", "=", generateBindInfoId(getTriggerMetaType(type), triggerId, entity));
        DeleteServiceHelper.delete(ISC_RES_EVT_BND, new QFilter[]{qFilter});
    }

    /**
     * The parts are joined with no separator: type "isc_service_flow", id 7 and entity
     * "isc_data_source/ds1" give the key "isc_service_flow7isc_data_source/ds1", which is hashed
     * with 64-bit murmur, and its absolute value is taken.
     */
    private static long generateBindInfoId(String type, long triggerId, String entity) {
        String bindKey = type + triggerId + entity;
        return Math.abs(Hash.mur64(bindKey.getBytes(StandardCharsets.UTF_8)));
    }

    private static void setTagField(DynamicObject obj, String fieldName, String value) {
        // At exactly 1000 characters the value still goes to the plain field; only the longer
        // value is written, so the other field stays unset.
        if (value.length() > MAX_LENGTH) {
            obj.set(fieldName + "_tag", value);
        } else {
            obj.set(fieldName, value);
        }
    }

    private static String trimEventsAndConcat(String[] events) {
        // The HashSet drops duplicates and any entry D.s maps to null, so the joined order need
        // not match the input.
        Set<String> set = new HashSet<>();
        for (String e : events) {
            String evt = D.s(e);
            if (evt != null) set.add(evt);
        }

        return StringUtil.join(set);
    }

    /**
     * Maps each supported trigger type to the entity name used in bindings and ids; any other type
     * throws UnsupportedOperationException.
     */
    public static String getTriggerMetaType(EventBindingUtil.TriggerType type) {
        if (type == EventBindingUtil.TriggerType.DataCopyTrigger) {
            return "isc_data_copy_trigger";
        } else if (type == EventBindingUtil.TriggerType.APITrigger) {
            return "isc_call_api_by_evt";
        } else if (type == EventBindingUtil.TriggerType.EntityEventTrigger) {
            return "isc_mq_bill_data_pub";
        } else if (type == EventBindingUtil.TriggerType.ServiceFlowTrigger) {
            return "isc_service_flow";
        } else if (type == EventBindingUtil.TriggerType.ServiceFlowEventWaiting) {
            return "isc_sf_waiting_event";
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持触发类型：%s", "HubEventBindingUtil_2", "isc-iscb-platform-core"), type));
    }
}
