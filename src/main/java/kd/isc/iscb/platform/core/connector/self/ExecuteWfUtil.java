/*
 * Runs a bound operation on a batch of documents, optionally as a proxy user, and reports one
 * outcome per document. It also reads process instances from wf_processinstance, either by
 * business key or by instance id. Each result is a WorkflowInfo built from an ordered map.
 * initiateWorkflow switches the request context for the call and restores it afterwards, while the
 * two queries share the field list and toInfo.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 苍穹工作流：执行单据上绑定了工作流的操作（如提交）以发起工作流，按单据或流程实例查询流程状态（流程实例 wf_processinstance）。
 */
public class ExecuteWfUtil {

    private static final String PROC_INST = "wf_processinstance";
    /**
     * Fields read for every instance; toInfo reads exactly these, so the two must change together.
     */
    private static final String PROC_FIELDS = "id,businesskey,entitynumber,name,state,createdate";

    private ExecuteWfUtil() {
    }

    public static List<WorkflowInfo> initiateWorkflow(String entity, String operation, List<String> idList,
            String proxyUser, Map<String, Object> extendInfo) {
        RequestContext current = RequestContext.get();
        // When ContextUtil returns a context, the request runs under it; the finally block
        // restores the original only in that case.
        RequestContext newRc = ContextUtil.restoreAndGetContext(current, proxyUser);
        try {
            OperateOption option = OperateOption.create();
            if (extendInfo != null) {
                for (Map.Entry<String, Object> e : extendInfo.entrySet()) {
                    // Each extension entry becomes an operation variable, with its value converted
                    // by D.s.
                    option.setVariableValue(e.getKey(), D.s(e.getValue()));
                }
            }
            OperationResult result = OperationServiceHelper.executeOperate(operation, entity, idList.toArray(),
                    option);
            // Messages are keyed by the string form of the primary key, and several messages for
            // one document are joined with newlines, so the lookups by id below compare strings.
            Map<String, String> errors = new HashMap<String, String>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                String key = String.valueOf(info.getPkValue());
                errors.put(key, errors.containsKey(key) ? errors.get(key) + "\n" + info.getMessage() : info.getMessage());
            }
            Set<String> succeeded = new HashSet<String>();
            for (Object pk : result.getSuccessPkIds()) {
                succeeded.add(String.valueOf(pk));
            }
            // Results follow the order of idList, with one entry per requested id.
            List<WorkflowInfo> list = new ArrayList<WorkflowInfo>(idList.size());
            for (String id : idList) {
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("businessKey", id);
                data.put("entity", entity);
                data.put("operation", operation);
                String error = errors.get(id);
                // A document with no message of its own that is not listed as succeeded still
                // fails, using the overall result message, or "<operation> failed" when that is
                // empty; e.g. ids 1, 2, 3 with success pk 1 and an error for 2 give success, the
                // error of 2, and the fallback for 3.
                if (error == null && !succeeded.contains(id)) {
                    error = D.s(result.getMessage()) == null ? operation + " failed" : result.getMessage();
                }
                data.put("success", error == null);
                data.put("message", error);
                list.add(new WorkflowInfo(data));
            }
            return list;
        } finally {
            if (newRc != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    /** 按单据ID查询其流程实例 */
    public static List<WorkflowInfo> getStatusByIds(List<String> idList) {
        // Entries come in query order, not idList order; documents with no instance get no entry,
        // and a document with several instances gets several.
        List<WorkflowInfo> list = new ArrayList<WorkflowInfo>(idList.size());
        for (DynamicObject inst : QueryServiceHelper.query(PROC_INST, PROC_FIELDS,
                new QFilter[]{new QFilter("businesskey", "in", idList)})) {
            list.add(toInfo(inst));
        }
        return list;
    }

    /** 按流程实例ID查询流程状态 */
    public static List<WorkflowInfo> getWorkflowState(List<String> workflowInstanceIdList) {
        List<Long> ids = new ArrayList<Long>(workflowInstanceIdList.size());
        for (String id : workflowInstanceIdList) {
            // Instance ids are filtered as Long values, so each string is turned into one with
            // D.l.
            ids.add(D.l(id));
        }
        List<WorkflowInfo> list = new ArrayList<WorkflowInfo>(ids.size());
        for (DynamicObject inst : QueryServiceHelper.query(PROC_INST, PROC_FIELDS,
                new QFilter[]{new QFilter("id", "in", ids)})) {
            list.add(toInfo(inst));
        }
        return list;
    }

    /**
     * Maps a queried instance row to camel-case keys; processInstanceId and createDate keep the
     * raw values, and the rest are read as strings.
     */
    private static WorkflowInfo toInfo(DynamicObject inst) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("processInstanceId", inst.get("id"));
        data.put("businessKey", inst.getString("businesskey"));
        data.put("entity", inst.getString("entitynumber"));
        data.put("name", inst.getString("name"));
        data.put("state", inst.getString("state"));
        data.put("createDate", inst.get("createdate"));
        return new WorkflowInfo(data);
    }
}
