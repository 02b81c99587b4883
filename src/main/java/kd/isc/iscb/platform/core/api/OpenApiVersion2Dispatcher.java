/*
 * Exposes an OpenAPI 2.0 POST endpoint that forwards the request to an ISC API. The request's API
 * number is split at its first underscore. The upper-cased prefix picks an ApiClassify constant,
 * and the rest is the ISC API number. The constant handles the call with the body and an optional
 * caller from the query string. A successful result is copied into a CustomApiResult, and a
 * failure is thrown as IscBizException with its message.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.util.except.IscBizException;

@ApiController(value = "iscb", desc = "openApi2.0集成转发类")
public class OpenApiVersion2Dispatcher {

	@SuppressWarnings("unchecked")
	@ApiPostMapping(value = "/route", desc = "集成服务云转发")
	public CustomApiResult<Object> route(@ApiParam(value = "入参") Map<String, Object> data) {
		OpenApiRequest<Object> request = ServiceApiContext.getRequest();
		ServiceApiData serviceApiData = request.getServiceApiData();
		String openApiNumber = serviceApiData.getApiNumber();
		// A number without an underscore fails this assertion, and the message quotes the request
		// URL.
		Assert.isTrue(openApiNumber.contains("_"), String.format(ResManager.loadKDString("非法的请求URL: %s", "OpenApiVersion2Dispatcher_7", "isc-iscb-platform-core", new Object[0]), request.getHttpRequestUrl()));
		
		// For example, "script_abc_1" gives type "script" (then "SCRIPT") and number "abc_1". A
		// prefix that names no ApiClassify constant makes valueOf throw.
		String iscApiType = openApiNumber.substring(0, openApiNumber.indexOf('_'));
		String iscApiNumber = openApiNumber.substring(openApiNumber.indexOf('_')+1);
		
		Map<String, String> paramMap = request.getHttpQueryString();
		// The caller is null when there is no query string or no caller key.
		String caller = paramMap != null ? paramMap.get("caller") : null;

		ApiResult apiResult = ApiClassify.valueOf(iscApiType.toUpperCase()).handle(iscApiNumber, caller, data);
		if(apiResult.getSuccess()) {
			CustomApiResult<Object> customApiResult = new CustomApiResult<Object>();
			customApiResult.setStatus(apiResult.getSuccess());
			customApiResult.setErrorCode(apiResult.getErrorCode());
			 Object resultData =  apiResult.getData();
			customApiResult.setData(resultData);
			customApiResult.setMessage(apiResult.getMessage());
			return customApiResult;
		}
		throw new IscBizException(apiResult.getMessage());
	}
}
