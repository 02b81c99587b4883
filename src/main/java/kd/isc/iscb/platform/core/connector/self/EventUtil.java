/*
 * Keeps an entity's event bindings in step across the binding table, EventBindingCache and
 * EventRegister. attachEvents and detachEvents write or delete binding rows on the caller's
 * connection, reload the cache for the current account, register or unregister the entity, and
 * then drop the event cache through CacheManager. convertEvents turns front-end event codes into
 * stored values before anything is saved or registered. checkTriggerContent compares configured
 * triggers with stored binding rows and records on InitResult whether initialisation is needed.
 * eventRegister and saveTriggerInfo apply a whole BatchTriggerInfo.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.bean.BatchTriggerInfo;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.InitStatus;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class EventUtil {
    /** 自有系统统一的ISCHub标识 */
    public static final String SELF = "{self}";

    /**
     * 绑定事件
     *
     * @param iscHub      ISC对接标识
     * @param triggerType 触发方案类型
     * @param triggerId   触发方案ID
     * @param entity      当前云实体
     * @param events      事件
     * @param requires    需要的字段
     */
    public static void attachEvents(Connection cn, String iscHub, EventBindingUtil.TriggerType triggerType, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        RequestContext rc = RequestContext.get();
        // Events are converted before saving, so the table, the cache and EventRegister all hold
        // the same codes, e.g. "save" rather than "_INSERT".
        String[] newEvents = convertEvents(events);

        EventBindingUtil.saveEvents(cn, iscHub, entity, triggerType, triggerId, newEvents, requires);
        // The cache reload comes after saveEvents and uses the same connection, so it runs after
        // the new rows are written.
        EventBindingCache.init(rc.getAccountId(), cn);
        EventRegister.register(entity, newEvents);

        CacheManager.removeEventCache(rc);
    }

    /**
     * 解绑事件
     *
     * @param iscHub      ISC对接标识
     * @param triggerType 触发方案类型
     * @param triggerId   触发方案ID
     * @param entity      当前云实体
     */
    public static void detachEvents(Connection cn, String iscHub, EventBindingUtil.TriggerType triggerType, long triggerId, String entity) {
        RequestContext rc = RequestContext.get();

        EventBindingUtil.deleteEvents(cn, iscHub, entity, triggerType, triggerId);
        // As in attachEvents, the reload follows the delete so it sees the removed rows.
        EventBindingCache.init(rc.getAccountId(), cn);

        EventRegister.unRegister(cn, entity);

        CacheManager.removeEventCache(rc);
    }

    /**
     * 转换事件标识
     * 要兼容前端值和后台值
     *
     * @param events
     * @return events
     */
    public static String[] convertEvents(String[] events) {
        // The set removes duplicates: {"_INSERT","_UPDATE","audit"} yields "save" and "audit", in
        // no fixed order. Entries that D.s turns into null are dropped, but the array itself must
        // not be null.
        Set<String> set = new HashSet<String>();

        for (String e : events) {
            String evt = D.s(e);
            if ("_UPDATE".equals(evt) || "_INSERT".equals(evt)) {// 将事件统一转化为后台储存值
                set.add("save");
            } else if (evt != null) {
                set.add(evt);
            }
        }

        return set.toArray(new String[0]);
    }

    public static void checkTriggerContent(InitResult result, BatchTriggerInfo batchTrigger, List<EachTriggerInfo> triggers, List<Map<String, Object>> bindTriggers) {
        // Both lists are read at the same index, so bindTriggers must hold at least
        // triggers.size() rows, in the same order as the triggers.
        for (int i = 0; i < triggers.size(); i++) {
            EachTriggerInfo eachTriggerInfo = triggers.get(i);
            Map<String, Object> record = bindTriggers.get(i);
            // 校验伙伴
            if (!D.s(record.get("fisc_hub")).equals(batchTrigger.getIscHub())) {
                markIscHubDismatched(result);
            }// 校验触发id
            else if (eachTriggerInfo.getTriggerId() != D.l(record.get("ftrigger_id"))) {
                markTriggerOrderDismatched(result);
            }//校验事件
            else if (!eachTriggerInfo.getEvents().equals(record.get("fevents"))) {
                markTriggerEventsDismatched(result, eachTriggerInfo, record);
            }//校验必填字段
            else {
                markTriggerDataRequiresDismatched(result, eachTriggerInfo, record);
            }

            // 一旦发现需要初始化即停止校验
            if (result.getStatus() != InitStatus.NEED_NOT_INIT) {
                break;
            }
        }
    }

    private static void markTriggerDataRequiresDismatched(InitResult result, EachTriggerInfo eachTriggerInfo, Map<String, Object> record) {
        // Stored and configured required fields are compared by hash of their text, so any textual
        // difference, such as key order or spacing, counts as a mismatch.
        String bindTriggersMd5 = Hash.md5((String) record.get("frequired_fields"));
        String triggersMd5 = Hash.md5(eachTriggerInfo.getRequires());

        if (!bindTriggersMd5.equals(triggersMd5)) {
            result.setStatus(InitStatus.NEED_INIT);
            result.setErrorStack(String.format(ResManager.loadKDString("id为%1$s的事件启动方案的源字段不一致,绑定表中的为%2$s,苍穹的为%3$s,需初始化", "EventUtil_5", "isc-iscb-platform-core", new Object[0]), eachTriggerInfo.getTriggerId(), record.get("frequired_fields"), eachTriggerInfo.getRequires()));
        }
    }

    private static void markTriggerEventsDismatched(InitResult result, EachTriggerInfo eachTriggerInfo, Map<String, Object> record) {
        String dbEvts = D.s(record.get("fevents")).replace(" ", "");
        if (!eachTriggerInfo.getEvents().replace(" ", "").equals(dbEvts)) {
            result.setStatus(InitStatus.NEED_INIT);
            result.setErrorStack(String.format(ResManager.loadKDString("id为%1$s的事件启动方案两边监听的事件不一致，需初始化", "EventUtil_6", "isc-iscb-platform-core", new Object[0]), eachTriggerInfo.getTriggerId()));
        }
    }

    private static void markTriggerOrderDismatched(InitResult result) {
        result.setStatus(InitStatus.NEED_INIT);
        result.setErrorStack(ResManager.loadKDString("两边事件触发id排序后不一致，需初始化", "EventUtil_7", "isc-iscb-platform-core", new Object[0]));
    }

    private static void markIscHubDismatched(InitResult result) {
        result.setStatus(InitStatus.NEED_INIT);
        result.setErrorStack(ResManager.loadKDString("存在不属于该苍穹的事件绑定数据，需初始化", "EventUtil_8", "isc-iscb-platform-core", new Object[0]));
    }

    public static void markTriggerCountNotEqual(InitResult result) {
        result.setStatus(InitStatus.NEED_INIT);
        result.setErrorStack(ResManager.loadKDString("若已绑定方案的数量跟已有方案的数量不相等，需要初始化", "EventUtil_9", "isc-iscb-platform-core", new Object[0]));
    }

    public static void eventRegister(BatchTriggerInfo batchTrigger, RequestContext rc) {
        List<EachTriggerInfo> triggers = batchTrigger.getTriggers();
        for (EachTriggerInfo triggerInfo : triggers) {
            String entity = triggerInfo.getEntity();
            // Spaces are removed and the text is split on commas before conversion: "save, audit"
            // becomes ["save","audit"].
            String[] s = triggerInfo.getEvents().replace(" ", "").split(",");
            String[] newEvents = convertEvents(s);
            EventRegister.register(entity, newEvents);
        }
        // The event cache is cleared once, after every trigger is registered.
        CacheManager.removeEventCache(rc);
    }

    @SuppressWarnings("unchecked")
    public static void saveTriggerInfo(BatchTriggerInfo batchTrigger, Connection cn) {
        List<EachTriggerInfo> triggers = batchTrigger.getTriggers();
        for (EachTriggerInfo triggerInfo : triggers) {
            // A trigger without a type is saved as DataCopyTrigger. Events are split but not
            // converted, and the required-fields JSON is parsed into a map.
            EventBindingUtil.saveEvents(cn, batchTrigger.getIscHub(), triggerInfo.getEntity(), triggerInfo.getTriggerType() != null ? triggerInfo.getTriggerType() : EventBindingUtil.TriggerType.DataCopyTrigger, triggerInfo.getTriggerId(), triggerInfo.getEvents().replace(" ", "").split(","), (Map<String, Object>) Json.toObject(triggerInfo.getRequires()));
        }
    }
}
