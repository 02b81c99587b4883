/*
 * Reports on a service flow process instance. Given a request body with an id and an optional
 * limit, it returns the instance state from ServiceFlowHelper with the newest process logs added
 * under "log". doCustomService validates the body before calling handle, and handle turns any
 * exception into an error ApiResult.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowApiOutputDispatcher implements IBillWebApiPlugin {

    public static ApiResult handle(Map<String, Object> data) {
        try {
            long procInstId = D.l(data.get("id"));
            // limit is clamped to the range 1 to 100 later, in getLogList.
            int limit = D.i(data.get("limit"));
            Map<String, Object> state = ServiceFlowHelper.getState(procInstId);
            state.put("log", queryServiceFlowLogs(procInstId, limit).get("log"));
            return ApiResult.success(state);
        } catch (Exception e) {
            return IscApiResult.ex(e);
        }
    }

    public static Map<String, Object> queryServiceFlowLogs(long procInstId, int limit) {
        Map<String, Object> result = new HashMap<>(1);
        List<Map<String, Object>> list = getLogList(procInstId, limit);
        result.put("log", list);
        return result;
    }

    private static List<Map<String, Object>> getLogList(long procInstId, int limit) {
        QFilter filter = new QFilter("proc_inst", "=", procInstId);
        // Logs are sorted newest first and the count is clamped: a limit of 0 or less gives 1, 250
        // gives 100, and 30 gives 30.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("isc_sf_proc_log", new QFilter[]{filter}, "created_time desc", limit <= 0 ? 1 : Math.min(limit, 100));
        List<Map<String, Object>> list = new ArrayList<>();
        // With no matching logs the load is skipped and an empty list is returned.
        if (!pks.isEmpty()) {
            DynamicObject[] logs = BusinessDataServiceHelper.load(pks.toArray(),
                    EntityMetadataCache.getDataEntityType("isc_sf_proc_log"));
            for (DynamicObject log : logs) {
                list.add(DynamicObjectUtil.object2Map(log));
            }
        }
        return list;
    }

    @Override
    public String getVersion() {
        return "1.1";
    }

    @Override
    public ApiResult doCustomService(WebApiContext apiContext) {
        Map<String, Object> data = apiContext.getData();
        // Both checks throw before handle, so their exceptions are not wrapped by IscApiResult.ex
        // and propagate out of this method.
        checkDataEmpty(data);
        checkIdExisted(data);
        return handle(data);
    }

    public void checkDataEmpty(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("输入参数不能为空。", "ServiceFlowApiOutputDispatcher_0",
                            "isc-iscb-platform-core", new Object[0]));
        }
    }

    private void checkIdExisted(Map<String, Object> data) {
        if (data.get("id") == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("不正确的参数名，参数名必须包含id。",
                    "ServiceFlowApiOutputDispatcher_1", "isc-iscb-platform-core", new Object[0]));
        }
    }
}
