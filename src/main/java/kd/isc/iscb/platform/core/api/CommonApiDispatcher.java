/*
 * Routes custom open-API and microservice web calls to an ApiClassify handler chosen from the last
 * URL path segment; both entry points run the same callIscApi inside a TraceStack trace and differ
 * only in the Caller tag.
 */
package kd.isc.iscb.platform.core.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 统一分发集成的自定义API及微服务API
 *
 */
public class CommonApiDispatcher implements IBillWebApiPlugin {

    public CommonApiDispatcher() {
    }

    private static final String CALLER = "caller";

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        return (ApiResult) TraceStack.trace(Caller.OpenAPI, new TraceTask() {
            @Override
            public Object invoke() {
                return callIscApi(ctx);
            }
        });
    }

    @Override
    public ApiResult doMicroService(WebApiContext ctx) {
        return (ApiResult) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return callIscApi(ctx);
            }
        });
    }

    private ApiResult callIscApi(WebApiContext ctx) {
        try {
            // Only the text after the last '/' is used, e.g. a URL ending in /api/abc_order_query
            // gives abc_order_query.
            String prefixNumber = ctx.getRequestURL().substring(ctx.getRequestURL().lastIndexOf('/') + 1);
            Assert.isTrue(prefixNumber.contains("_"), String.format(ResManager.loadKDString("非法的请求URL: %s", "CommonApiDispatcher_1", "isc-iscb-platform-core"), ctx.getRequestURL()));
            // The split is at the first '_', so abc_order_query yields prefix abc and API number
            // order_query.
            String prefix = prefixNumber.substring(0, prefixNumber.indexOf('_')); // 类型
            String apiNumber = prefixNumber.substring(prefixNumber.indexOf('_') + 1); // api编码

            Map<String, Object> query = ctx.getQueryString();
            String caller = D.s(query.get(CALLER));
            Map<String, Object> data = ctx.getData();
            // A missing body becomes an empty map, so the handler always gets a non-null data map.
            if (data == null) {
                data = new HashMap<String, Object>(16);
            }
            // The context is published only while the handler runs; the finally removes it whether
            // handle returns or throws.
            ScriptApiMeta.setWebContext(ctx);
            try {
                return ApiClassify.valueOf(prefix.toUpperCase()).handle(apiNumber, caller, data);
            } finally {
                ScriptApiMeta.removeWebContext();
            }
        } catch (Exception e) {
            // Any exception, including the failed URL assertion, becomes an error result instead
            // of propagating.
            return IscApiResult.ex(e);
        }
    }

    @Override
    public String getVersion() {
        return "1.1";
    }
}
