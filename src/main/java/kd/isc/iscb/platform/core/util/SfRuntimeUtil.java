/*
 * Lets a user change one variable of a stored process instance and write it back with an
 * optimistic check. updateVar loads the runtime, converts and sets the value, then updates the
 * instance row in T_ISC_SF_PROC_INST only if that row is still in state "Failed" and its modified
 * time equals the caller's lastUpdateTime. A matching update is followed by a control log entry
 * holding the old and new values, and a miss throws. getFlowRuntime finds the instance id in a
 * form's custom parameters.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.AbstractSimpleDataType;
import kd.isc.iscb.util.dt.i.UnknownType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class SfRuntimeUtil {

    public static FlowRuntime getFlowRuntime(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // The id is required, and a value of 0 is rejected before anything is loaded.
        long procInstId = D.l(params.get("proc_inst_id"));
        if (procInstId == 0) {
            throw new IscBizException(ResManager.loadKDString("流程实例ID为空", "SfRuntimeUtil_0", "isc-iscb-platform-core"));
        }

        return ProcessRuntime.loadRuntime(procInstId);
    }

    /**
     * 修改变量值
     */
    public static void updateVar(long procInstId, String varName, Object newVal, RequestContext ctx, Timestamp lastUpdateTime) {
        FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
        Variable variable = runtime.getFlow().getVariable(varName);
        DataType type = variable.getType();

        // The old value is read before setNewValToRuntime runs, so the log can show what the
        // variable held before the change.
        Object oldVal = runtime.get(varName);
        // newVal is reassigned so that the log records the converted value rather than the raw
        // input.
        newVal = setNewValToRuntime(varName, newVal, runtime, type);

        //更新到数据库
        if (updateProcInstInDb(procInstId, runtime, ctx, lastUpdateTime)) {
            //记录日志
            ProcessRuntime.saveControlLog(procInstId, getLogInfo(varName, newVal, oldVal, ctx.getUserName()));
        } else {
            throw new IscBizException(ResManager.loadKDString("流程数据已经发生变化，请刷新流程后重新操作", "SfRuntimeUtil_1", "isc-iscb-platform-core"));
        }
    }

    private static Object setNewValToRuntime(String varName, Object newVal, FlowRuntime runtime, DataType type) {
        try {
            // Any type that is not a simple data type, or is unknown, is parsed from its string
            // form as JSON, so structured or multi-value input must be given as JSON text; simple
            // types reach runtime.set unchanged.
            if (type instanceof UnknownType || !(type instanceof AbstractSimpleDataType)) {
                newVal = Json.toObject(D.s(newVal));
            }
            runtime.set(varName, newVal);
            return newVal;
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("修改变量值失败，请根据数据类型及是否多值调整好修改值", "SfRuntimeUtil_2", "isc-iscb-platform-core"), e);
        }
    }

    private static boolean updateProcInstInDb(long procInstId, FlowRuntime runtime, RequestContext ctx, Timestamp lastUpdateTime) {
        // The where clause is the optimistic lock: if another change has moved fmodified_time away
        // from lastUpdateTime, or the state is no longer "Failed", no row matches.
        String updateSql = "update T_ISC_SF_PROC_INST set fmodifier = ?,fmodified_time = ?,fcontext = ? ,fcontext_tag = ? where fid = ? and fstate = ? and fmodified_time = ?";
        String digest = StringUtil.trim(ProcessRuntime.generateDigest(runtime), 100);
        String contextTag = Json.toString(runtime.toJson(), true);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // values and types are positional and must follow the placeholder order; for example, the
        // sixth pair binds "Failed" as VARCHAR to fstate.
        List<Object> values = Arrays.asList(ctx.getUserId(), now, digest, contextTag, procInstId, "Failed", lastUpdateTime);
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP);
        Connection conn = TX.getConnection("ISCB", false, new String[1]);
        try {
            int rows = DbUtil.executeUpdate(conn, updateSql, values, types);
            // One updated row means the check held, and 0 sends updateVar into its
            // refresh-and-retry exception.
            return rows == 1;
        } finally {
            DbUtil.close(conn, true);
        }
    }

    /**
     * Builds a three-line log text joined with CRLF: a localized header with the variable and
     * user, then the new and old values, each cut with a limit of 8000.
     */
    private static String getLogInfo(String varName, Object newVal, Object oldVal, String userName) {
        return String.format(ResManager.loadKDString("变量（%1$s）的内容改变了。修改人：%2$s", "SfRuntimeUtil_7", "isc-iscb-platform-core"), varName, userName) + "\r\n"
                + String.format(ResManager.loadKDString("新值：%s", "SfRuntimeUtil_8", "isc-iscb-platform-core"), StringUtil.trim(newVal, 8000)) + "\r\n"
                + String.format(ResManager.loadKDString("原值：%s", "SfRuntimeUtil_9", "isc-iscb-platform-core"), StringUtil.trim(oldVal, 8000));
    }
}
