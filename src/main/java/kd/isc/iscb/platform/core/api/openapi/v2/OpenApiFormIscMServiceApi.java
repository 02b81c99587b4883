package kd.isc.iscb.platform.core.api.openapi.v2;

/**
 * 对应API类型：
 * 微服务API，输入、输出参数的定义与自定义API相同
 *
 */
public class OpenApiFormIscMServiceApi extends OpenApiFromIscScriptApi {
}
