/*
 * Serves one API request by number: a subclass looks the API up and checks access, then the
 * request is invoked through IscApicUtil and the result is wrapped in a success ApiResult. The
 * steps run in a fixed order: lookup, validate, invoke. An exception at any step becomes a 500
 * failure result built by IscApiResult.ex.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.apic.IscApicUtil;

/**
 * 按编码分发集成API（自定义API、外部系统API）的请求
 */
public abstract class AbstractApiDispatcher {

	/** API的实体编码 */
	protected abstract String getEntityNumber();

	/** 按编码取得API，不存在时返回null */
	protected abstract IscApiMeta getIscApiSchema(String number);

	/** 校验API是否可以访问，不能访问时返回失败结果 */
	protected abstract ApiResult validateData(String apiNumber, DynamicObject api);

	public ApiResult handleRequest(String apiNumber, String caller, Map<String, Object> data) {
		try {
			IscApiMeta schema = getIscApiSchema(apiNumber);
			// A missing API still reaches validateData, with a null record, so the subclass
			// decides how to reject it.
			ApiResult check = validateData(apiNumber, schema == null ? null : schema.getDynamicObject());
			if (!check.getSuccess()) {
				return check;
			}
			// Null data becomes an empty map, so invoke always receives a map.
			Map<String, Object> params = data == null ? new HashMap<String, Object>(16) : data;
			Object result = IscApicUtil.invoke(schema, params, caller);
			return ApiResult.success(resultToMap(schema, result));
		} catch (Exception e) {
			return IscApiResult.ex(e);
		}
	}

	/**
	 * API只有一个输出参数时，结果是该参数的值，按参数名包装为Map；其他情况原样返回
	 */
	public static Object resultToMap(IscApiMeta schema, Object result) {
		// Throwables and maps pass through as they are, so they are never nested under an output
		// name.
		if (result instanceof Throwable || result instanceof Map) {
			return result;
		}
		IscApiParam outputs = schema.getOutputs();
		// For example, with a single output named total and a result of 5, the returned data is
		// {total=5}.
		if (outputs != null && outputs.fieldCount() == 1) {
			return Collections.singletonMap(outputs.getField(0).getName(), result);
		}
		return result;
	}
}
