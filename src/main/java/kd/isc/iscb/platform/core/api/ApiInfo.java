/*
 * Holds one scheduled call target and runs it. The optional script turns the incoming data into
 * parameters. The API type then builds a native function for this target, and that function is
 * called once, or once for each list element.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.apic.IscApiCaller;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * API调度（按事件、定时、消息调用API）要调用的API：API类型、API、调用者及参数格式化脚本。
 * <p>
 * 格式化脚本中以 data 取得传入的数据，脚本的值作为API的输入参数；没有脚本时直接以数据为参数。
 * 参数为列表时逐项调用API，返回各次调用的结果。
 */
public class ApiInfo {
	private final ApiType type;
	private final long apiId;
	private final long callerId;
	private final String script;

	public ApiInfo(String apiType, long apiId, long callerId, String script) {
		// The type name is resolved a single time, at construction, through ApiType.getType.
		this.type = ApiType.getType(apiType);
		this.apiId = apiId;
		this.callerId = callerId;
		this.script = script;
	}

	public long getApiId() {
		return apiId;
	}

	/** 调用者标识，未指定调用者时为null */
	public String getCallerNumber() {
		// An id of zero means no caller was set; a caller id whose record cannot be found also
		// gives null.
		if (callerId == 0) {
			return null;
		}
		IscApiCaller caller = IscApiCaller.get(callerId);
		return caller == null ? null : caller.getNumber();
	}

	public Object invoke(Object data) {
		Object params = data;
		if (script != null) {
			// The only variable visible to the script is data.
			Map<String, Object> ctx = new HashMap<String, Object>(4);
			ctx.put("data", data);
			params = IscScript.compile(script).eval(ctx);
		}
		NativeFunction fn = type.generateFunc(this);
		// Any value that is not a list, including null, is passed as the single argument.
		if (!(params instanceof List)) {
			return fn.call(null, new Object[] { params });
		}
		List<?> items = (List<?>) params;
		// For example, params [a, b] gives two calls and a result list of two elements in the same
		// order.
		List<Object> results = new ArrayList<Object>(items.size());
		for (Object item : items) {
			results.add(fn.call(null, new Object[] { item }));
		}
		return results;
	}
}
