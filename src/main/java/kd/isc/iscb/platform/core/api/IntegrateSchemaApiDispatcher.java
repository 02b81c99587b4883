/*
 * Exposes integration-schema APIs (entity isc_apic_by_dc_schema) through one web endpoint.
 * doCustomService reads api_number and caller from the query string. handle loads the enabled
 * record, brackets the run with IscApicUtil invokeBegin and invokeEnd, and runs invokeApi inside a
 * trace. invokeApi checks caller and input, then dispatchService maps the record's type to a
 * DataCopyOpenApi pull, transfer, push or execute call on the schema. A static initializer
 * registers the endpoint once as an open API service.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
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
import kd.isc.iscb.platform.core.connector.apic.doc.schema.DcType;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class IntegrateSchemaApiDispatcher implements IBillWebApiPlugin {

    public static final String ISC_SCHEMA_API_SERVICE_URL = "/app/iscb/IntegrateSchemaApiDispatcher";

    private static final String NUMBER = "number";
    private static final String CALLER = "caller";

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> objectMap = ctx.getQueryString();
        // Without a query string there is no API number, so the request fails at once.
        if (objectMap == null) {
            return ApiResult.fail(
                    ResManager.loadKDString("URL参数不正确，需要包含API编码!", "IntegrateSchemaApiDispatcher_0", "isc-iscb-platform-core"));
        }
        String apiNumber = D.s(objectMap.get("api_number"));
        String caller = D.s(objectMap.get(CALLER));

        // The body is passed on as given and may be null.
        return handle(apiNumber, caller, ctx.getData());
    }

    public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
        // Thrown outside any try, so a null number escapes handle as an exception rather than a
        // result.
        Assert.notNull(apiNumber, ResManager.loadKDString("集成方案API编码不允许为空!", "IntegrateSchemaApiDispatcher_1", "isc-iscb-platform-core"));

        // Both the number and enable='1' are in the filter, so a disabled API and a missing one
        // give the same failure message.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_by_dc_schema", new QFilter[]{
                new QFilter(NUMBER, "=", apiNumber).and(new QFilter("enable", "=", "1"))});
        if (object == null) {
            return ApiResult.fail(ResManager.loadKDString("未找到可用的API，请确保API已经启用!", "IntegrateSchemaApiDispatcher_2", "isc-iscb-platform-core"));
        }
        // Called before the try, so an exception here propagates; once it returns, both success
        // and failure close the log.
        DynamicObject log = IscApicUtil.invokeBegin(object, "isc_apic_by_dc_schema", caller, data);
        try {
            List<Map<String, Object>> result;
            // With no log record the trace is keyed by entity/number and id; otherwise it is bound
            // to the log.
            if (log == null) {
                result = (List<Map<String, Object>>) TraceStack.run(TraceType.EXE_APIF, "isc_apic_by_dc_schema/" + apiNumber, object.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, object);
                    }
                });
            } else {
                result = (List<Map<String, Object>>) TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, object);
                    }
                });
            }

            ApiResult apiResult = ApiResult.success(result);
            // The success result is built first, and the log is then closed with the raw list.
            IscApicUtil.invokeEnd(log, result, object);
            return apiResult;
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, object);
            return IscApiResult.ex(e);
        }
    }

    private static List<Map<String, Object>> invokeApi(String caller, Map<String, Object> data, DynamicObject object) {
        TraceUtil.checkDisableTrace(object);

        IscApicUtil.checkCaller(object, "isc_apic_by_dc_schema", caller);
        // Caller and input checks run inside the trace, so their failures reach the catch in
        // handle.
        CheckApiParamUtil.checkDcInput(object, data);

        //数据接入的业务逻辑代码
        List<Map<String, Object>> result = dispatchService(data, object);

        return result;
    }

    private static List<Map<String, Object>> dispatchService(Map<String, Object> params, DynamicObject object) {
        String schema = object.getString("schema.number");
        String type = object.getString("type");
        // ignore_error and max_count are read from the API record, not from the request.
        boolean ignoreError = D.x(object.get("ignore_error"));
        int maxCount = D.i(object.get("max_count"));
        // A max_count of 0 is passed on as 1000, e.g. a record saved with 0 gives pullBySchema a
        // limit of 1000.
        if (0 == maxCount) {
            maxCount = 1000;
        }
        // 根据接口类型分发到对应的方案操作
        if (DcType.PULL == DcType.valueOf(type)) {
            return DataCopyOpenApi.pullBySchema(schema, params, maxCount, ignoreError);
        } else if (DcType.TRANSFER == DcType.valueOf(type)) {
            List<Map<String, Object>> data = CollectionUtils.toList(params.get("data"));
            return DataCopyOpenApi.transferBySchema(schema, data);
        } else if (DcType.PUSH == DcType.valueOf(type)) {
            List<Map<String, Object>> data = CollectionUtils.toList(params.get("data"));
            return DataCopyOpenApi.pushBySchema(schema, data, ignoreError);
        } else if (DcType.EXECUTE == DcType.valueOf(type)) {
            return DataCopyOpenApi.executeBySchema(schema, params, maxCount, ignoreError);
        }

        // Reached when type names a DcType other than the four handled above.
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("未识别api接口：%s", "IntegrateSchemaApiDispatcher_5", "isc-iscb-platform-core"), type));
    }

    @Override
    public String getVersion() {
        return "1.1";
    }

    private final static Log logger = LogFactory.getLog(IntegrateSchemaApiDispatcher.class);

    static {
        try {
            // Runs at class initialization; a failure is logged as a warning and the class still
            // loads.
            registerApiService();
        } catch (Exception e) {
            logger.warn("init integrate schema api dispatcher failed.");
        }
    }

    /**
     * 注册WEB API服务
     */
    public static void registerApiService() {
        // Does nothing when a service numbered with this class's simple name already exists.
        QFilter filter = new QFilter("number", "=", IntegrateSchemaApiDispatcher.class.getSimpleName());
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[]{filter});
        if (svc != null) {
            return;
        }

        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set(NUMBER, IntegrateSchemaApiDispatcher.class.getSimpleName());
        svc.set("name", ResManager.loadKDString("集成方案API转发", "IntegrateSchemaApiDispatcher_4", "isc-iscb-platform-core"));
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        svc.set("urlformat", ISC_SCHEMA_API_SERVICE_URL);
        svc.set("reqtype", 0);
        svc.set("httpmethod", 1);
        svc.set("contenttype", 0);
        svc.set("creator", 1);   // 管理员
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));

        // set plugin 真正API实现类
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.IntegrateSchemaApiDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
        // The plugin JSON points the service at this class.
        svc.set("plugin", plugin);

        // Saved via ExecutionData.execute with the save operation.
        ExecutionData.execute(svc, "save");
    }
}
