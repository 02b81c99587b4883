/*
 * Scheduler task that starts a service flow on a timer, skipping the run while an earlier instance
 * of the same flow is still Running or Created. execute holds a DLock keyed by account and flow id
 * across both the check and the start, so two firings for the same flow run one at a time. Under
 * the lock it either saves an Ignored process-instance record or calls
 * ServiceFlowEngine.createAndStart.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * <p>服务编排定时启动后台任务</p>
 *
 */
public class SFTimerStarterTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The flowid parameter must be a decimal String. A missing value or another type makes the
        // cast or parseLong throw before any lock is taken.
        long flowId = Long.parseLong((String) map.get("flowid"));
        String key = "/isc/iscb/timer_sf/" + requestContext.getAccountId() + "/" + flowId;
        try (DLock lock = DLock.create(key).fastMode()) {

            // Without the lock around the check and the start, two concurrent firings could both
            // see no active instance and both start one. Try-with-resources closes the lock
            // afterwards, including when the start throws.
            lock.lock();

            if (hasUnFinishedFlowInst(flowId)) {
                saveIgnoredLog(requestContext, flowId);
            } else {
                innerStartFlow(flowId);
            }

        }

    }

    /**
     * 保存忽略日志
     */
    private void saveIgnoredLog(RequestContext rc, long flowId) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
        // The new id serves as the record id, as the runtime instance id passed to newInstance
        // below, and as the input of the 32-bit hash stored as the record number.
        long procInstId = IDService.get().genLongId();
        obj.set("id", procInstId);
        obj.set("flow", flowId);
        obj.set("state", ProcessState.Ignored.name());
        obj.set("number", Hash.mur2digital32(procInstId));
        obj.set("creator", rc.getCurrUserId());
        obj.set("modifier", rc.getCurrUserId());
        obj.set("context", ResManager.loadKDString("由于当前服务流程存在正在执行的流程实例，本次执行计划已忽略。",
                "SFTimerStarterTask_0", "isc-iscb-platform-core", new Object[0]));
        Timestamp time = new Timestamp(System.currentTimeMillis());
        obj.set("created_time", time);
        obj.set("modified_time", time);
        // A fresh, unstarted runtime of the flow is serialized as formatted JSON into context_tag.
        // The ignored record therefore still carries the flow's initial runtime state.
        Flow flow = ServiceFlowParser.getFlow(flowId);
        FlowRuntime runtime = flow.newInstance(String.valueOf(procInstId));
        Map<String, Object> json = runtime.toJson();
        obj.set("context_tag", Json.toString(json, true));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private boolean hasUnFinishedFlowInst(long flowId) {
        // Only instances whose freleased_flow equals flowId are counted, and a single Running or
        // Created row is enough to skip this run.
        String sql = "SELECT count(*) FROM t_isc_sf_proc_inst WHERE freleased_flow = ? and fstate in (?,?)";    //状态="执行中"或"已创建"
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<Object> values = Arrays.asList(flowId, "Running", "Created");//参数值：【流程编号、"执行中"、"已创建"】
            List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR);//参数类型：【流程编号(BIGINT)、状态(VARCHAR)、状态(VARCHAR)】
            int count = D.i(DbUtil.executeScalar(cn, sql, values, types));
            return count > 0;
        } finally {
            // The connection is closed on every path, including when the query throws.
            DbUtil.close(cn);
        }
    }

    private void innerStartFlow(long flowId) {

        try {
            // Any start failure is rethrown as a KDException with a localized message.
            ServiceFlowEngine.createAndStart(flowId, new Object[0]);
        } catch (Exception e) {
            throw new KDException(e,
                    new ErrorCode("iscb", ResManager.loadKDString("服务编排定时启动异常", "SFTimerStarterTask_1", "isc-iscb-platform-core", new Object[0])),
                    new Object[0]);
        }
    }

}
