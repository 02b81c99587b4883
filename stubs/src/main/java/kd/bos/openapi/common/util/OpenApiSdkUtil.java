package kd.bos.openapi.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.openapi.common.util.OpenApiSdkUtil，在本环境内调用宿主的 OpenAPI 服务
 * （经 OpenApiRegistry 找到插件并调用），返回 {status, errorCode, message, data}。
 */
public class OpenApiSdkUtil {

    public static Map<String, Object> invoke(String apiUrl, Map<String, Object> params) {
        return OpenApiRegistry.invoke(apiUrl, params);
    }

    /** header 在宿主内调用时用于身份认证，本环境内调用不需要认证，故不使用。 */
    public static Map<String, Object> invoke(String apiUrl, Map<String, Object> params, Map<String, String> header) {
        return OpenApiRegistry.invoke(apiUrl, params);
    }

    /** 分页查询：请求体为 {data, pageSize, pageNo}。 */
    public static Map<String, Object> query(String apiUrl, Map<String, Object> data, int pageSize, int pageNo) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("data", data);
        body.put("pageSize", pageSize);
        body.put("pageNo", pageNo);
        return OpenApiRegistry.invoke(apiUrl, body);
    }
}
