package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Script function IERP_BOTP: it converts source bills into a target entity through the BOTP
 * push-and-save service and returns the one target bill id. call checks that there are 3 or 4
 * arguments and runs innerCall inside a TraceStack entry labelled "source->target|ids". innerCall
 * builds PushArgs from the optional parameter map, adds selected rows built from a single id or a
 * list of ids, pushes (as a proxy user if "proxy_user" is set), turns failed bill reports into an
 * exception, and insists on exactly one generated target id.
 */
public class BotpServiceInvoker implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length > 4 || args.length < 3)
            throw new IllegalArgumentException(ResManager.loadKDString("IERP_BOTP函数应为3个或4个参数：源单实体编码（String）、目标实体编码（String）, 源单据ID（Object）, 参数（可选，Map）。", "BotpServiceInvoker_0", "isc-iscb-platform-core"));

        String srcEntityNumber = D.s(args[0]);
        String tarEntityNumber = D.s(args[1]);
        Object billIds = args[2];

        // The trace label joins both entity codes and the raw id argument, for example "a->b|[1,
        // 2]" when a list is passed.
        String number = srcEntityNumber + "->" + tarEntityNumber + "|" + billIds;
        return TraceStack.run(TraceType.IERP_BOTP, number, 0L, new TraceTask() {
            @Override
            public Object invoke() {
                return innerCall(args, srcEntityNumber, tarEntityNumber, billIds);
            }
        });
    }

    private Object innerCall(Object[] args, String srcEntityNumber, String tarEntityNumber, Object billIds) {

        // With no fourth argument the map is empty, so getPushArgs sets only the entity codes and
        // getOne adds no entry key.
        Map<String, Object> params = Collections.emptyMap();
        if (args.length > 3) {
            if (!(args[3] instanceof Map))
                throw new IllegalArgumentException(ResManager.loadKDString("第4个参数参数应该是Map格式", "BotpServiceInvoker_1", "isc-iscb-platform-core"));
            params = (Map) args[3];
        }

        PushArgs pushArgs = getPushArgs(srcEntityNumber, tarEntityNumber, params);
        //单据id
        List<ListSelectedRow> selectedRows = getSelectedRows(billIds, params);
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult pushResult = pushAndSave(params, pushArgs);
        validResult(pushResult);

        //目标单id
        Set<Object> targetBillIds = pushResult.getTargetBillIds();
        // A push can report success yet produce no target id. That case is reported separately
        // from conversion failures.
        if (targetBillIds.isEmpty())
            throw new IscBizException(String.format(ResManager.loadKDString("未能获取目标单%s的ID", "BotpServiceInvoker_11", "isc-iscb-platform-core"), tarEntityNumber));
        // getMulti accepts a list of source ids, but if the push makes more than one target bill,
        // the call still fails here, so only a single result can be returned.
        if (targetBillIds.size() > 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("警告：目标单据%1$s生成了多条, ID%2$s，暂不支持批量下推，请尽快调整输入参数。", "BotpServiceInvoker_12", "isc-iscb-platform-core"), tarEntityNumber, billIds));
        }

        return targetBillIds.iterator().next();
    }

    /**
     * 支持以代理用户身份调用botp下推。
     */
    private ConvertOperationResult pushAndSave(Map<String, Object> params, PushArgs pushArgs) {

        //代理用户
        String proxyUser = D.s(params.get("proxy_user"));
        // A missing "proxy_user" gives null and the push runs under the caller's own context.
        if (proxyUser == null) {
            return ConvertServiceHelper.pushAndSave(pushArgs);
        } else {
            return invokeWithProxyUser(pushArgs, proxyUser);
        }
    }

    private ConvertOperationResult invokeWithProxyUser(PushArgs pushArgs, String proxyUser) {
        RequestContext current = RequestContext.get();
        RequestContext newContext = null;
        try {
            // The push runs only after ContextUtil.restoreAndGetContext has been called for
            // proxyUser.
            newContext = ContextUtil.restoreAndGetContext(current, proxyUser);
            return ConvertServiceHelper.pushAndSave(pushArgs);
        } finally {
            // The captured caller context is restored only when a new context was obtained, and it
            // is restored even if the push throws.
            if (newContext != null){
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    private PushArgs getPushArgs(String srcEntityNumber, String tarEntityNumber, Map<String, Object> params) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityNumber);//源单实体编码（源单标识）
        pushArgs.setTargetEntityNumber(tarEntityNumber);//目标单实体编码（目标单标识）
        // Rights, app, organization, rule and the conversion report are set only when some
        // parameters were given.
        if (params.isEmpty())
            return pushArgs;

        boolean hasRight = D.x(params.get("hasRight"));//是否有权限
        String appId = getStringValue(params.get("appId")); //按单据应用下推，appId应该是目标单的appId
        // For example, params {"ruleId": null, "hasRight": true} set ruleId to "" through
        // getStringValue and set defOrgId from D.l of a missing value.
        long defOrgId = D.l(params.get("defOrgId"));//默认业务组织
        String ruleId = getStringValue(params.get("ruleId"));

        pushArgs.setHasRight(hasRight);
        pushArgs.setAppId(appId);
        pushArgs.setDefOrgId(defOrgId);
        pushArgs.setRuleId(ruleId);//转换规则ID,传递为空, 则走默认转换规则

        //构建转换报告
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    private String getStringValue(Object value) {
        // Null becomes an empty string instead of passing through D.s.
        return value == null ? "" : D.s(value);
    }

    private List<ListSelectedRow> getSelectedRows(Object billId, Map<String, Object> params) {
        if (billId instanceof List) {
            // With a list of ids, entryEntity and entryId in params are ignored. Each element
            // becomes a whole-bill row.
            return getMulti((List) billId);
        }

        ListSelectedRow row = getOne(billId, params);
        return Collections.singletonList(row);
    }

    //以列表传递源单据id，可支持批量下推
    private List<ListSelectedRow> getMulti(List<?> list) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(list.size());
        for (Object pk : list) {
            ListSelectedRow row = new ListSelectedRow(pk);
            selectedRows.add(row);
        }
        return selectedRows;
    }

    //单据id查询参数中指定分录，最多只能支持单个下推
    private ListSelectedRow getOne(Object billId, Map<String, Object> params) {
        ListSelectedRow row = new ListSelectedRow(billId);
        String entryEntity = D.s(params.get("entryEntity"));
        // The entry key and entry id are set together, and only when entryEntity is given. A lone
        // entryId has no effect.
        if (entryEntity != null) {
            row.setEntryEntityKey(entryEntity);
            row.setEntryPrimaryKeyValue(params.get("entryId"));
        }
        return row;
    }

    private void validResult(ConvertOperationResult pushResult) {
        StringBuilder sb = new StringBuilder();
        // Failed bill reports are read only when the overall result is unsuccessful. If none of
        // them failed, nothing is thrown and the id checks in innerCall decide.
        if (!pushResult.isSuccess()) {
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    sb.append("\r\n");
                    sb.append(String.format(ResManager.loadKDString("单据ID(%1$s)编码(%2$s)，原因:%3$s", "BotpServiceInvoker_8", "isc-iscb-platform-core"), billReport.getBillId(), billReport.getBillNo(), billReport.getFailMessage()));
                }
            }
        }
        if (sb.length() > 0) {
            String message = pushResult.getMessage();
            // The two inserts at index 0 build the message in this order: the failure prefix, then
            // the result message, then one "\r\n"-led line for each failed bill.
            sb.insert(0, message == null ? "" : message).insert(0, ResManager.loadKDString("下推失败： ", "BotpServiceInvoker_10", "isc-iscb-platform-core"));
            throw new KDBizException(sb.toString());
        }
    }

    @Override
    public String name() {
        return "IERP_BOTP";
    }

}
