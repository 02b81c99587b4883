/*
 * Exposes value-conversion rule APIs (entity isc_apic_by_vc) as a web endpoint that maps one input
 * value through a configured rule. doCustomService reads vc_api_num and caller from the query
 * string. handle checks the record and brackets the run with invokeBegin and invokeEnd. invokeApi,
 * running inside a trace, checks the caller and asks DataCopyOpenApi for the mapped value.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.cache.data.ValueConversionRuleApiObj;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * API转发-值转换
 */
public class IntegrateVcApiDispatcher implements IBillWebApiPlugin {

    private static final String ENTITY_ISC_APIC_BY_VC = "isc_apic_by_vc";
    /**
     * Query key that holds the API number; it is also named in the missing-number message.
     */
    private static final String VC_API_NAME = "vc_api_num";
    private static final String CALLER = "caller";

    /**
     * 不处理此形式的调用，始终返回null
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> objectMap = ctx.getQueryString();
        // Without a query string there is no API number to look up.
        if (objectMap == null) {
            return ApiResult.fail(
                    ResManager.loadKDString("URL参数不正确，需要包含API编码!", "IntegrateVcApiDispatcher_0", "isc-iscb-platform-core"));
        }
        String apiNumber = D.s(objectMap.get(VC_API_NAME));
        String caller = D.s(objectMap.get(CALLER));

        return handle(apiNumber, caller, ctx.getData());
    }

    public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
        // Each check before the try returns a failed ApiResult instead of throwing.
        if (apiNumber == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("%s不能为空", "IntegrateVcApiDispatcher_4", "isc-iscb-platform-core"), VC_API_NAME));
        }

        // The record is looked up by number through ValueConversionRuleApiObj, and enable must be
        // "1" to proceed.
        DynamicObject vcApi = ValueConversionRuleApiObj.getByFilter(new QFilter("number", "=", apiNumber));
        if (vcApi == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("%s 值转换API不存在", "IntegrateVcApiDispatcher_5", "isc-iscb-platform-core"), apiNumber));
        }

        if (!"1".equals(vcApi.get("enable"))) {
            return ApiResult.fail(String.format(ResManager.loadKDString("%s 值转换API已禁用，禁止访问", "IntegrateVcApiDispatcher_6", "isc-iscb-platform-core"), apiNumber));
        }

        // Called before the try; from here on both success and exception close the log.
        DynamicObject log = IscApicUtil.invokeBegin(vcApi, ENTITY_ISC_APIC_BY_VC, caller, data);
        try {
            Object result;
            // With no log record the trace is keyed by entity/number and id; otherwise it is bound
            // to the log.
            if(log == null) {
                result = TraceStack.run(TraceType.EXE_APIF, ENTITY_ISC_APIC_BY_VC + "/" +apiNumber, vcApi.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, vcApi);
                    }
                });
            } else {
                result = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, vcApi);
                    }
                });
            }

            ApiResult apiResult = ApiResult.success(result);
            IscApicUtil.invokeEnd(log, result, vcApi);
            return apiResult;
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, vcApi);
            return IscApiResult.ex(e);
        }
    }

    private static Object invokeApi(String caller, Map<String, Object> data, DynamicObject vcApi) {
        // The checks run inside the trace, so their failures land in handle's catch.
        TraceUtil.checkDisableTrace(vcApi);

        IscApicUtil.checkCaller(vcApi, ENTITY_ISC_APIC_BY_VC, caller);

        // The rule number comes from the linked value_conver_rule, and only the body's "value"
        // entry, as a string, is looked up.
        String vcNum = vcApi.getString("value_conver_rule.number");
        return DataCopyOpenApi.innerFindMappingValue(vcNum, D.s(data.get("value")));
    }

    @Override
    public String getVersion() {
        return "1.1";
    }
}
