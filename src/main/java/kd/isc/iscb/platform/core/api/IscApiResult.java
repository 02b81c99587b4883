/*
 * Builds a failure ApiResult from an exception after logging it as a warning; the message is the
 * full StringUtil.toString text, not the cascaded message.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 集成API的失败结果，与API文档的失败样例一致：errorCode 为 500，message 为错误堆栈详情
 */
public class IscApiResult {
	private static final Log logger = LogFactory.getLog(IscApiResult.class);

	public static ApiResult ex(Throwable e) {
		logger.warn("isc api failed.", e);
		ApiResult result = ApiResult.fail(StringUtil.toString(e));
		result.setErrorCode("500");
		return result;
	}
}
