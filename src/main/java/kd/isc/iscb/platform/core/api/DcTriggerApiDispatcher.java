/*
 * Serves the public endpoint that starts a data-copy trigger through an API record of entity
 * isc_apic_by_dc_trigger. doCustomService reads apiNumber and caller from the query string and
 * calls handle. handle loads and checks the record, opens an invocation log, runs invokeApi inside
 * a trace, and closes the log with either the result or the exception. invokeApi validates caller
 * and input, then chooses how to run by the record's execution_type and syn fields. A static
 * initializer registers the dispatcher once as an open API service.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 公开API-启动方案API转发
 *
 */
public class DcTriggerApiDispatcher implements IBillWebApiPlugin {
    private static final Log LOG = LogFactory.getLog(DcTriggerApiDispatcher.class);

    private static final String API_NUMBER = "apiNumber";
    private static final String EXECUTION_TYPE = "execution_type";
    private static final String CALLER = "caller";
    public final static String DC_TRIGGER_API_DISPATCHER = "/app/iscb/DcTriggerApiDispatcher";

    static {
        // Runs once at class initialization; a failure is only logged, so the class still loads
        // and requests are still served.
        try {
            registerApiService();
        } catch (Exception e) {
            LOG.warn("init integrate object api dispatcher failed.");
        }
    }
    
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> data = ctx.getData();
        Map<String, Object> query = ctx.getQueryString();
        // A missing body or query becomes an empty map so the lookups below never hit null.
        if (data == null) {
            data = new HashMap<>(1);
        }
        if (query == null) {
            query = new HashMap<>(1);
        }
        String caller = D.s(query.get(CALLER));
        String apiNumber = D.s(query.get(API_NUMBER));

        return handle(apiNumber, caller, data);
    }

    public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
        // These assertions run before the try, so a missing number, or an unknown or disabled API,
        // throws out of handle instead of becoming an IscApiResult.
        Assert.notNull(apiNumber, String.format(ResManager.loadKDString("%s不能为空", "DcTriggerApiDispatcher_5", "isc-iscb-platform-core"), API_NUMBER));
        // The first load fetches only id and auth_required by number; the full record is then
        // loaded by that id.
        DynamicObject apiId = BusinessDataServiceHelper.loadSingle("isc_apic_by_dc_trigger",
                "id, auth_required", new QFilter[]{new QFilter("number", "=", apiNumber)});
        Assert.notNull(apiId, String.format(ResManager.loadKDString("%s 启动方案API不存在", "DcTriggerApiDispatcher_6", "isc-iscb-platform-core"), apiNumber));

        DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId.get("id"), "isc_apic_by_dc_trigger");
        Assert.isTrue("1".equals(api.get("enable")), String.format(ResManager.loadKDString("%s 启动方案API已禁用，禁止访问", "DcTriggerApiDispatcher_7", "isc-iscb-platform-core"), apiNumber));

        // Declared outside the try so the catch can close the log, which is still null if
        // invokeBegin threw or returned none.
        DynamicObject log = null;
        try {
            log = IscApicUtil.invokeBegin(api, "isc_apic_by_dc_trigger", caller, data);
            Object returnData;
            // With no log record the trace is keyed by entity/number and the record id; otherwise
            // it is attached to the log.
            if (log == null) {
                returnData = TraceStack.run(TraceType.EXE_APIF, "isc_apic_by_dc_trigger/" + apiNumber, api.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, apiId, api);
                    }
                });
            } else {
                returnData = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, apiId, api);
                    }
                });
            }
            // The log is closed with the return data here and with the exception in the catch, so
            // both outcomes are recorded.
            IscApicUtil.invokeEnd(log, returnData, api);
            return ApiResult.success(returnData);
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, api);
            return IscApiResult.ex(e);
        }
    }

    private static Object invokeApi(String caller, Map<String, Object> data, DynamicObject apiId, DynamicObject api) {
        // All checks run inside the trace task, so their failures are traced and reach the catch
        // in handle.
        TraceUtil.checkDisableTrace(api);

        // The caller is checked against the partial record that holds only id and auth_required.
        IscApicUtil.checkCaller(apiId, "isc_apic_by_dc_trigger", caller);
        CheckApiParamUtil.checkTriggerInput(api, data);

        String type = api.getString(EXECUTION_TYPE);
        boolean syn = api.getBoolean("syn");
        Object returnData;
        // EXECUTE passes the whole body; with syn it goes by the trigger's number, otherwise by
        // trigger_id.
        if ("EXECUTE".equals(type)) {
            returnData = syn ? DataCopyOpenApi.syncExecute(api.getString("trigger.number"), data) : DataCopyOpenApi.doCopyByTriggerId(api.get("trigger_id"), data, null, null);
        } else if ("PUSH".equals(type)) {
            // PUSH sends only the list under the body's "data" key.
            List dataList = CollectionUtils.toList(data.get("data"));
            returnData = syn ? DataCopyOpenApi.syncExecuteByPushData(api.getString("trigger.number"), dataList) : DataCopyOpenApi.start(api.getLong("trigger_id"), dataList);
        } else {
            // Any other execution_type fails here, and handle turns it into an error result.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s 不支持的执行方式", "DcTriggerApiDispatcher_8", "isc-iscb-platform-core"), type));
        }
        return returnData;
    }

    public static void registerApiService() {
        // Registration is keyed by the class simple name; if a service with that number already
        // exists, nothing is written.
        QFilter filter = new QFilter("number", "=", DcTriggerApiDispatcher.class.getSimpleName());
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[]{filter});
        if (svc != null) {
            return;
        }

        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", DcTriggerApiDispatcher.class.getSimpleName());
        svc.set("name", ResManager.loadKDString("启动方案API转发", "DcTriggerApiDispatcher_4", "isc-iscb-platform-core"));
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        svc.set("urlformat", DC_TRIGGER_API_DISPATCHER);
        svc.set("reqtype", 0);
        svc.set("httpmethod", 1);
        svc.set("contenttype", 0);
        svc.set("creator", 1);   // 管理员
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));

        // set plugin 真正API实现类
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.DcTriggerApiDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set("plugin", plugin);

        // Saved through ExecutionData.execute with the save operation rather than written
        // directly.
        ExecutionData.execute(svc, "save");
    }

    @Override
    public String getVersion() {
        return "1.1";
    }
}
