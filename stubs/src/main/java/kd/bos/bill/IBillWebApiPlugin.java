package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.bill.IBillWebApiPlugin，OpenAPI 自定义服务插件接口（版本 1.1 用 WebApiContext，更早的用参数 Map）。 */
public interface IBillWebApiPlugin {

    default ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail("This plug-in does not serve calls with a parameter map: " + getClass().getName());
    }

    default ApiResult doCustomService(WebApiContext ctx) {
        return doCustomService(ctx.getData());
    }

    default ApiResult doMicroService(WebApiContext ctx) {
        return doCustomService(ctx);
    }

    default String getVersion() {
        return "1.0";
    }
}
