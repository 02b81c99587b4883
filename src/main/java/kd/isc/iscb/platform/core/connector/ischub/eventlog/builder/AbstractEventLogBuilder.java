/*
 * Turns one triggered action on an event schema into saved event logs and queued async jobs, one
 * of each per EventRequest. saveLog builds a title and a request payload once. Then, for each
 * request, it trims that payload to the request's required fields, creates a log carrying
 * extendInfo, and pairs the log with a job that holds its id. All logs are saved and all jobs
 * submitted in one new transaction; a failure in either step marks it for rollback and surfaces as
 * IscBizException. Subclasses supply the payload and can describe referenced objects with
 * getBaseInfo.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.connector.ischub.job.IscEventJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.except.IscBizException;

public abstract class AbstractEventLogBuilder implements EventLogBuilder {

    protected String evtSchemaType;
    protected long evtSchemaId;
    protected String evtSchemaNumber;
    protected String action;
    protected List<EventRequest> requestList;
    /**
     * Not set by the constructor; whatever it holds when saveLog runs is passed to every
     * IscEventLog.create call.
     */
    protected EventLogExtendInfo extendInfo;

    protected AbstractEventLogBuilder(String evtSchemaType, String evtSchemaNumber, long evtSchemaId, String action,
        List<EventRequest> requestList) {
        this.evtSchemaType = evtSchemaType;
        this.evtSchemaNumber = evtSchemaNumber;
        this.evtSchemaId = evtSchemaId;
        this.action = action;
        this.requestList = requestList;
    }

    /**
     * 创建并保存事件日志，提交异步任务
     *
     * @return 日志id
     */
    @Override
    public List<Long> saveLog() {
        // Shared by every job in the batch: the entity alias, then the schema number in brackets,
        // then the action.
        String title = String.format(ResManager.loadKDString("%1$s[%2$s]操作：%3$s", "AbstractEventLogBuilder_2",
            "isc-iscb-platform-core", new Object[] {}),
            EntityMetadataCache.getDataEntityType(this.evtSchemaType).getAlias(), this.evtSchemaNumber, this.action);

        Map<String, Object> requestData = constructRequestData();
        // Both arrays are sized to the request list and filled by index, so eventLogs[i], jobs[i]
        // and logIds.get(i) all belong to requestList.get(i).
        DynamicObject[] eventLogs = new DynamicObject[this.requestList.size()];
        IscEventJob[] jobs = new IscEventJob[this.requestList.size()];
        List<Long> logIds = new ArrayList<>();
        // 创建 事件日志和任务
        createEventLogsAndJobs(title, requestData, eventLogs, jobs, logIds);
        // 保存触发日志，并提交异步任务
        return saveEventLogsAndSubmitJobs(eventLogs, jobs, logIds);
    }

    /**
     * 保存日志到数据库，并提交任务
     * 
     * @param eventLogs 触发日志列表
     * @param jobs 异步任务列表
     * @param logIds 触发日志id列表
     * @return logIds
     */
    private List<Long> saveEventLogsAndSubmitJobs(DynamicObject[] eventLogs, IscEventJob[] jobs, List<Long> logIds) {
        // requiresNew runs the save and the submit in their own transaction, apart from any
        // caller's. Any Throwable marks it for rollback and is rethrown wrapped, and close runs in
        // every case.
        TXHandle tx = TX.requiresNew();
        try {
            // Logs are saved before the jobs are submitted, and the jobs get a start time 15000 ms
            // (15 s) after now.
            SaveServiceHelper.save(eventLogs);
            // 提交任务
            JobEngine.submit(jobs, new Timestamp(System.currentTimeMillis() + 15000));
        } catch (Throwable e) {
            tx.markRollback();
            throw new IscBizException(ResManager.loadKDString("保存触发日志并提交异步任务失败:", "AbstractEventLogBuilder_1",
                "isc-iscb-platform-core", new Object[] {}), e);
        } finally {
            tx.close();
        }
        // These ids were read from the log objects when they were created, so they are returned as
        // they are once both steps succeed.
        return logIds;
    }

    /**
     * 创建 事件日志和任务
     * 
     * @param title 标题
     * @param requestData 请求数据内容
     * @param eventLogs 触发日志列表
     * @param jobs 异步任务列表
     * @param logIds 触发日志id列表
     */
    private void createEventLogsAndJobs(String title, Map<String, Object> requestData, DynamicObject[] eventLogs,
        IscEventJob[] jobs, List<Long> logIds) {
        for (int i = 0; i < this.requestList.size(); i++) {
            EventRequest eventRequest = this.requestList.get(i);
            // The payload is trimmed per request by its required fields. When getRequiredFields is
            // not a map, the same full payload object is passed for every request.
            DynamicObject iscEventLog =
                IscEventLog.create(this.evtSchemaType, this.evtSchemaId, this.action, eventRequest.getTriggerType(),
                    eventRequest.getTriggerId(), formatData(requestData, eventRequest.getRequiredFields()), extendInfo);
            // The id is read from the newly created object before it is saved, so the job can
            // point at a log that is not yet stored.
            long logId = iscEventLog.getLong("id");
            eventLogs[i] = iscEventLog;
            jobs[i] = new IscEventJob(title, logId);
            logIds.add(logId);
        }
    }

    /**
     * 格式化事件数据
     * 
     * @param srcData 事件数据内容
     * @param required 需要提取的属性
     * @return data 需要事件数据内容
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> formatData(Map<String, Object> srcData, Object required) {
        // A requirement that is not a map (for example null) means the whole value is taken as it
        // is.
        if (!(required instanceof Map)) {
            return srcData;
        }
        Map<String, Object> requiredFields = (Map<String, Object>)required;
        // An empty requirement map selects nothing and yields null rather than an empty map.
        if (requiredFields.size() == 0) {
            return null;
        }
        Map<String, Object> data = new HashMap<>(requiredFields.size());
        for (Map.Entry<String, Object> requiredField : requiredFields.entrySet()) {
            String fieldName = requiredField.getKey();
            // A required name that is absent from the source is still put, with a null value.
            Object fieldVal = srcData.get(fieldName);
            if (fieldVal instanceof List) {
                handleListValue(requiredFields, data, fieldName, (List<?>)fieldVal);
            } else if (fieldVal instanceof Map) {
                // A nested map is projected recursively with the sub-requirement under the same
                // name. For example, required {org:{id:…}} against {org:{id:7,name:X}} gives
                // {org:{id:7,#EVENT:action}}.
                data.put(fieldName, formatData((Map<String, Object>)fieldVal, requiredFields.get(fieldName)));
            } else {
                data.put(fieldName, fieldVal);
            }
        }
        // Added at every level the recursion builds, including nested maps and list elements. It
        // overwrites any required field that is also named #EVENT.
        data.put("#EVENT", this.action);
        return data;
    }

    @SuppressWarnings("unchecked")
    private void handleListValue(Map<String, Object> requiredFields, Map<String, Object> srcData, String fieldName,
        List<?> fieldVal) {
        // Only the first element decides. If it is a map, every element is projected with the same
        // requirement. An empty list, or one whose first element is not a map, is put unchanged.
        if (!fieldVal.isEmpty() && fieldVal.get(0) instanceof Map) {
            List<Map<String, Object>> listVal = (List<Map<String, Object>>)fieldVal;
            List<Map<String, Object>> list = new ArrayList<>(listVal.size());
            for (Map<String, Object> sf : listVal) {
                Map<String, Object> formatData = formatData(sf, requiredFields.get(fieldName));
                list.add(formatData);
            }
            srcData.put(fieldName, list);
        } else {
            srcData.put(fieldName, fieldVal);
        }
    }

    /**
     * 获取基础信息
     * 
     * @param dynamicObject 业务对象数据
     * @return baseInfo 业务对象基础信息
     */
    protected Map<String, Object> getBaseInfo(final DynamicObject dynamicObject) {
        // A null object gives an empty map rather than null, so the caller gets a map in both
        // cases.
        Map<String, Object> baseInfo = new HashMap<>(8);
        if (dynamicObject != null) {
            baseInfo.put("id", dynamicObject.getPkValue());
            baseInfo.put("number", dynamicObject.getString("number"));
            baseInfo.put("name", dynamicObject.get("name"));
        }
        return baseInfo;
    }

}
