/*
 * Exposes released service flows as web API calls. doCustomService reads apiNumber and caller from
 * the query string and takes the request body as flow input. handle wraps the run in API call
 * logging and a trace. invokeApi runs the API, caller and flow checks in order, then resolves the
 * released flow version. getApiResult then either starts that version asynchronously and returns
 * only the instance id, or runs it to completion and maps its results onto the flow's declared
 * output variable names. A static initializer registers, once, an open API service whose plugin is
 * ServiceFlowApiOutputDispatcher.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.cache.data.ServiceFlowApi;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.trace.TraceTask;

public class ServiceFlowApiDispatcher implements IBillWebApiPlugin {
    private static final Log LOG = LogFactory.getLog(ServiceFlowApiDispatcher.class);

    /**
     * Query string keys read by doCustomService; apiNumber is required, while caller is passed on
     * as is.
     */
    private static final String API_NUMBER = "apiNumber";
    private static final String CALLER = "caller";

    static {
        // Runs once when the class is loaded; a failed registration is only logged as a warning,
        // so the class still loads and can serve calls.
        try {
            registerApiService();
        } catch (Exception e) {
            LOG.warn("init ServiceFlowOutput api dispatcher failed." + e);
        }
    }

    /**
     * Loads the API definition by number and opens a call log. When invokeBegin returns no log
     * record, the run is traced under EXE_APIF, keyed by "isc_apic_by_sf/" plus the number and the
     * API id; otherwise it is traced against that log. Both paths hand the output or the exception
     * to invokeEnd before returning, and an exception becomes an error ApiResult instead of
     * propagating.
     */
    public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
        DynamicObject api = ServiceFlowApi.getByNumber(D.s(apiNumber));
        DynamicObject log = IscApicUtil.invokeBegin(api, "isc_apic_by_sf", caller, data);
        try {
            Object output;
            if (log == null) {
                output = TraceStack.run(TraceType.EXE_APIF,
                        "isc_apic_by_sf" + "/" + apiNumber, api.getLong("id"), new TraceTask() {

                            @Override
                            public Object invoke() {
                                return invokeApi(caller, data, api);
                            }
                        });
            } else {
                output = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {

                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, api);
                    }
                });
            }
            IscApicUtil.invokeEnd(log, output, api);
            return ApiResult.success(output);
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, api);
            return IscApiResult.ex(e);
        }
    }

    private static Map<String, Object> invokeApi(String caller, Map<String, Object> data, DynamicObject api) {
        // All checks run before any flow work, so a disabled API, a rejected caller, or a disabled
        // or unreleased flow fails without starting anything.
        TraceUtil.checkDisableTrace(api);
        checkApiEnabled(api);
        IscApicUtil.checkCaller(api, "isc_apic_by_sf", caller);
        long defineId = api.getLong("service_flow_id");
        checkServiceFlowEnabled(defineId);
        checkServiceFlowReleased(api);
        // The API stores the flow definition id; the id actually executed is the released version
        // found from it.
        long flowId = ServiceFlowParser.findReleasedFlowId(defineId);
        return getApiResult(data, api, flowId);
    }


    private static void checkApiEnabled(DynamicObject api) {
        // Only the string "0" counts as disabled; any other value lets the call through.
        if ("0".equals(api.get("enable"))) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("编码是%1$s的服务流程API已禁用，禁止访问。", "ServiceFlowApiDispatcher_11",
                            "isc-iscb-platform-core", new Object[0]), api.getString("number")));
        }
    }

    private static Map<String, Object> getApiResult(Map<String, Object> data, DynamicObject api, long flowId) {
        // The pool is disposed in finally, so it is released whether the flow finishes, stays
        // pending or throws.
        DataSourceResource.createConnectionPool();
        try {
            boolean isAsyn = api.getBoolean("asyn");
            Map<String, Object> output;
            if (isAsyn) {
                // Async mode returns a process instance id for later lookup, so combining it with
                // no_proc_inst is rejected.
                checkAsynAndWithoutProcInst(api);
                output = getAsynOutputData(data, flowId);
            } else {
                Pair<Long, Object[]> pair = executeServiceFlow(data, api, flowId);
                output = getOutput(flowId, pair);
            }
            return output;
        } finally {
            DataSourceResource.disposeConnectionPool();
        }
    }

    /**
     * Builds the synchronous response {id, output}, where id is the process instance id, or 0 when
     * the flow ran without an instance.
     */
    public static Map<String, Object> getOutput(long flowId, Pair<Long, Object[]> pair) {
        Map<String, Object> outVar = getSyncOutputVar(flowId, pair);
        return getSyncOutputData(pair, outVar);
    }

    public static Map<String, Object> getSyncOutputData(Pair<Long, Object[]> pair, Map<String, Object> outVar) {
        Map<String, Object> output = new HashMap<>(2);
        output.put("id", pair.getKey());
        output.put("output", outVar);
        return output;
    }

    private static Map<String, Object> getAsynOutputData(Map<String, Object> data, long flowId) {
        // The flow is started but not awaited, so the response holds only the new instance id.
        long procInst = ServiceFlowEngine.createAndStart(flowId, getInputs(data, flowId).toArray());
        Map<String, Object> output = new HashMap<>(1);
        output.put("id", procInst);
        return output;
    }

    private static void checkAsynAndWithoutProcInst(DynamicObject api) {
        if (api.getBoolean("no_proc_inst")) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("编码是%1$s的服务流程API在异步模式下不允许打开无实例模式。", "ServiceFlowApiDispatcher_15",
                            "isc-iscb-platform-core", new Object[0]), api.getString("number")));
        }
    }

    // 获取同步输出变量数据
    private static Map<String, Object> getSyncOutputVar(long flowId, Pair<Long, Object[]> pair) {
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();
        Map<String, Object> outVar = new LinkedHashMap<>();
        // A null result array means the flow did not reach its end during this call, so a state
        // message is returned instead of outputs.
        if (pair.getValue() == null) {
            outVar.put("state", ResManager.loadKDString(
                    "流程未结束，请检查流程中是否包含时间等待节点、事件等待节点和子流程节点等异步处理节点，或在节点上启用了错误时自动重试机制。",
                    "ServiceFlowApiDispatcher_2", "isc-iscb-platform-core", new Object[0]));
        } else {
            // Results are matched to the declared output variables by position; e.g. variables
            // [code, msg] with result [200, "ok"] give {code=200, msg=ok}, kept in declaration
            // order by the LinkedHashMap.
            for (int i = 0; i < variables.size(); i++) {
                outVar.put(variables.get(i).getName(), ((Object[]) pair.getValue())[i]);
            }
        }
        return outVar;
    }

    private static Pair<Long, Object[]> executeServiceFlow(Map<String, Object> data, DynamicObject api, long flowId) {
        // The API's no-instance flag decides which engine call runs, and the request inputs are
        // ordered by the flow's input variables.
        boolean withoutProcInst = api.getBoolean("no_proc_inst");
        List<Object> inputs = getInputs(data, flowId);
        return executeServiceFlow(flowId, inputs, withoutProcInst);
    }

    public static Pair<Long, Object[]> executeServiceFlow(long flowId, List<Object> inputs, boolean withoutProcInst) {
        if (withoutProcInst) {
            // Running without a process instance yields no instance id, so 0 is reported as the
            // id.
            Object[] result = ServiceFlowEngine.executeWithoutProcInst(flowId, inputs.toArray(), Collections.emptyMap());
            return new Pair<>(0L, result);
        } else {
            return ServiceFlowEngine.createAndExecute(flowId, inputs.toArray(), Collections.emptyMap());
        }
    }

    /**
     * Builds the positional argument list the engine expects, one entry per declared input
     * variable in declared order. A variable missing from the request becomes null, and request
     * keys that match no variable are ignored; e.g. inputs [a, b] with data {b=2, c=3} give [null,
     * 2].
     */
    private static List<Object> getInputs(Map<String, Object> data, long flowId) {
        Flow flow = ServiceFlowParser.getFlow(flowId);
        List<? extends Variable> vars = flow.getInputVariables();
        List<Object> inputs = new ArrayList<>(vars.size());
        for (Variable v : vars) {
            inputs.add(data.get(v.getName()));
        }
        return inputs;
    }

    // 判断流程是否已发布
    private static void checkServiceFlowReleased(DynamicObject api) {
        // Checks the released flag on the flow definition the API references; invokeApi calls
        // findReleasedFlowId only after this passes.
        long flowId = api.getLong("service_flow_id");
        DynamicObject flow = ServiceFlow.get(flowId);
        if (!flow.getBoolean("is_released")) {
            throw new IllegalArgumentException(String.format(ResManager
                    .loadKDString("编码是%s未发布，请先发布服务流程。", "ServiceFlowApiDispatcher_9",
                            "isc-iscb-platform-core", new Object[0]), flow.getString("number")));
        }
    }

    // 判断流程是否已启用
    private static void checkServiceFlowEnabled(long defineId) {
        DynamicObject flow = ServiceFlow.get(defineId);
        // A disabled flow is rejected only while the application enable-control parameter is on;
        // otherwise disabled flows still run.
        if (!flow.getBoolean("enable") && AppParameterServiceHelper.isEnableControl()) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("编码为：%s的服务流程未启用.", "ServiceFlowApiDispatcher_10",
                            "isc-iscb-platform-core", new Object[0]), flow.getString("number")));
        }
    }

    // 注册WebApi的自定义插件
    public static void registerApiService() {
        // 判断是否存在，存在的话直接返回
        QFilter filter = new QFilter("number", "=", "SFApiOutputDispatcher");
        // Registration happens only once: if a service with this number already exists, nothing is
        // changed, not even its plugin or name.
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[]{filter});
        if (svc != null) {
            return;
        }

        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", "SFApiOutputDispatcher");
        svc.set("name", ResManager.loadKDString("服务流程API输出结果转发", "ServiceFlowApiDispatcher_7",
                "isc-iscb-platform-core", new Object[0]));
        // The same application id string is the one UserPermissionUtil requires among a user's
        // business apps.
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1); // 启用
        svc.set("status", "C");
        svc.set("urlformat", "/app/iscb/SFApiOutputDispatcher");
        svc.set("reqtype", 0);
        svc.set("httpmethod", 1);
        svc.set("contenttype", 0);
        svc.set("creator", 1);
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        svc.set("modifier", 1);
        svc.set("modifytime", new Timestamp(System.currentTimeMillis()));
        // The description is set only when the entity type defines that property, so registration
        // also works with types that lack it.
        if (svc.getDataEntityType().getProperties().get("discription") != null) {
            svc.set("discription", ResManager.loadKDString("服务流程API输出结果转发", "ServiceFlowApiDispatcher_7",
                    "isc-iscb-platform-core", new Object[0]));
        }

        // 自定义插件属性，非普通文本，插入特定内容
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"" + ServiceFlowApiOutputDispatcher.class.getName() + "\",\"Enabled\":true,\"rowKey\":null}]";
        // The plugin JSON names ServiceFlowApiOutputDispatcher as the class that handles requests
        // to this service.
        svc.set("plugin", plugin);

        // The record is stored through the platform save operation.
        ExecutionData.execute(svc, "save");
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // The body supplies the flow inputs; apiNumber and caller come only from the query string.
        Map<String, Object> data = getStringData(ctx);
        Map<String, Object> query = getStringQuery(ctx);
        String apiNumber = D.s(query.get(API_NUMBER));
        String caller = D.s(query.get(CALLER));
        return handle(apiNumber, caller, data);
    }

    private Map<String, Object> getStringQuery(WebApiContext ctx) {
        Map<String, Object> query = ctx.getQueryString();
        // Only apiNumber is required here; a missing caller is not rejected at this point.
        if (query == null || query.get(API_NUMBER) == null) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("%s不能为空", "ServiceFlowApiDispatcher_12",
                            "isc-iscb-platform-core", new Object[0]),
                    API_NUMBER));
        }
        return query;
    }

    private Map<String, Object> getStringData(WebApiContext ctx) {
        Map<String, Object> data = ctx.getData();
        // An absent body becomes an empty map, so every flow input resolves to null instead of
        // failing.
        if (data == null) {
            data = new HashMap<>(1);
        }
        return data;
    }

    @Override
    public String getVersion() {
        return "1.1";
    }
}
