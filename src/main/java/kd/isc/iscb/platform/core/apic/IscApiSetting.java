/*
 * Reads API-related application parameters from the cache on each call.
 */
package kd.isc.iscb.platform.core.apic;

import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * API相关的应用参数
 */
public class IscApiSetting {
	private static final int DEFAULT_API_LOG_PARAM_SIZE = 100000;

	/** API日志中记录的参数内容的最大长度，应用参数 api_log_param_size，默认10万字符 */
	public static int getApiLogParamSize() {
		int size = D.i(AppParameterServiceHelper.getParameterFromCache("api_log_param_size"));
		// A value that is not above zero falls back to the default of 100000.
		return size > 0 ? size : DEFAULT_API_LOG_PARAM_SIZE;
	}
}
