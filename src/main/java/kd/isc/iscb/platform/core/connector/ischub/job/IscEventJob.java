/*
 * Runs one hub event log as a scheduled job. The job keeps only the log id, reloads the record
 * when it runs, and does its work only while the record is still waiting. It then dispatches the
 * record's data, with the chain info added, to the trigger that toTriggerType resolves. It writes
 * the outcome back to the same record.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.HubEventBindingUtil;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 执行一条Hub事件日志：把事件数据（附上事件链信息 $event_ext_info）交给被触发的方案，记下结果
 */
public class IscEventJob implements Job {

    private static final Log logger = LogFactory.getLog(IscEventJob.class);

    /**
     * Registered under type ISC_HUB_EVENT. restore takes the title from its argument and reads
     * only log_id from the JSON that getParam wrote.
     */
    public static final JobFactory FACTORY = new JobFactory() {
        @Override
        public String getType() {
            return "ISC_HUB_EVENT";
        }

        @Override
        @SuppressWarnings("unchecked")
        public Job restore(String title, String param) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(param);
            return new IscEventJob(title, D.l(map.get("log_id")));
        }
    };

    private final String title;
    private final long logId;

    public IscEventJob(String title, long logId) {
        this.title = title;
        this.logId = logId;
    }

    @Override
    public String getParam() {
        Map<String, Object> map = new HashMap<String, Object>(2);
        map.put("title", title);
        map.put("log_id", logId);
        return Json.toString(map);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getOwnerId() {
        // The log id also serves as the owner id, which ties each job to one event log record.
        return logId;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, IscEventLog.ENTITY);
        // Any state other than waiting, such as the success or failed state set below, ends the
        // run at once, so running the job again for a finished log dispatches nothing.
        if (!IscEventLog.STATE_WAITING.equals(log.getString("state"))) {
            return;
        }
        String error = null;
        Object result = null;
        try {
            String json = IscEventLog.getTagField(log, "data");
            // A log without data gets an empty map, so the chain info can still be attached and
            // dispatch still runs.
            Map<String, Object> data = json == null ? new HashMap<String, Object>()
                    : (Map<String, Object>) Json.toObject(json);
            EventLogExtendInfo chain = new EventLogExtendInfo(
                    (Map<String, Object>) Json.toObject(log.getString("ext_info")));
            data.put("$event_ext_info", chain.toMap());
            result = EventDispatcher.dispatch(toTriggerType(log.getString("trigger_type")), log.getLong("trigger_id"),
                    data);
        } catch (Throwable e) {
            logger.warn("isc_event_log: 执行Hub事件失败，日志ID：" + logId, e);
            error = StringUtil.toString(e);
        }
        log.set("state", error == null ? IscEventLog.STATE_SUCCESS : IscEventLog.STATE_FAILED);
        // On success the result is stored as JSON, or null when dispatch returned null; on failure
        // the error text is stored.
        IscEventLog.setTagField(log, "result", error == null ? (result == null ? null : Json.toString(result)) : error);
        log.set("modify_time", new Timestamp(System.currentTimeMillis()));
        // The save sits outside the try, so a failure to save propagates to the caller of run.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** 方案的元数据编码（isc_data_copy_trigger 等）转为事件处理类的登记名（EventBindingUtil.TriggerType） */
    static String toTriggerType(String metaType) {
        // Returns the name of the first TriggerType whose meta type equals metaType; with no match
        // an IscBizException names the unsupported type.
        for (EventBindingUtil.TriggerType t : EventBindingUtil.TriggerType.values()) {
            if (HubEventBindingUtil.getTriggerMetaType(t).equals(metaType)) {
                return t.name();
            }
        }
        throw new IscBizException(String.format(ResManager.loadKDString("不支持的被触发方案类型：%s", "IscEventJob_0",
                "isc-iscb-platform-core"), metaType));
    }
}
