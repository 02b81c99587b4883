/*
 * Runs a configured microservice API and returns what the service returned. The cached schema
 * gives the configuration, the input definitions and the service address. Each call records a
 * begin and an end log and runs inside a trace. Inside the trace, the checks run before the inputs
 * are turned into a cast, positional argument array and sent through DispatchServiceHelper. There
 * are three entry points: by API number (errors become an ApiResult), by positional arguments
 * (mapped to names first) and by a named map.
 */
package kd.isc.iscb.platform.core.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.cache.data.MicroServiceApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class MicroServiceApiDispatcher {
	private static final String ISC_APIC_MSERVICE = "isc_apic_mservice";

	/**
	 * The schema lookup sits outside the try, so failures there propagate. Any exception from the
	 * call itself is turned into a failed ApiResult instead of being thrown.
	 */
	public static ApiResult execute(String apiNumber, String caller, Map<String, Object> data) {
		MicroServiceApi cachedApi = MicroServiceApi.getSchema(apiNumber);
		try {
			Object result = execute(cachedApi, data, caller);
			return ApiResult.success(result);
		} catch (Exception e) {
			return IscApiResult.ex(e);
		}
	}

	/**
	 * The arguments must follow the order of the input definitions. For example, inputs [a, b]
	 * with args {1, 2} become {a=1, b=2}, and getParams later puts them back in that order.
	 */
	public static Object execute(final MicroServiceApi cachedApi, Object[] args, String caller) {
		Map<String, Object> params = prepareParams(cachedApi.getInputs(), args);
		return execute(cachedApi, params, caller);
	}

	public static Object execute(final MicroServiceApi cachedApi, final Map<String, Object> data, final String caller) {
		final DynamicObject api = cachedApi.getCfg();

		// invokeBegin may return null. In that case the trace is keyed by the built number and the
		// config id (EXE_APIF); otherwise it is tied to the log (EXE_APIL).
		final DynamicObject log = IscApicUtil.invokeBegin(api, ISC_APIC_MSERVICE, caller, data);
		try {
			Object result;
			if (log == null) {
				result = TraceStack.run(TraceType.EXE_APIF, getNumber(cachedApi), api.getLong("id"),
						new TraceTask() {
							public Object invoke() {
								return invokeApi(caller, api, cachedApi, data);
							}
						});
			} else {
				result = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
					public Object invoke() {
						return invokeApi(caller, api, cachedApi, data);
					}
				});
			}
			// The end is recorded with the result on success, or with the exception on failure.
			// The exception is then rethrown unchanged.
			IscApicUtil.invokeEnd(log, result, api);
			return result;
		} catch (Exception e) {
			IscApicUtil.invokeEnd(log, e, api);
			throw e;
		}
	}

	/**
	 * Builds the trace key. For example, service "S", method "m" and app "a" give
	 * "isc_apic_mservice/S.m@a".
	 */
	private static String getNumber(MicroServiceApi api) {
		return ISC_APIC_MSERVICE + "/" + api.getServiceName() + "." + api.getMethod() + "@" + api.getAppId();
	}

	private static Object invokeApi(String caller, DynamicObject api, MicroServiceApi cachedApi,
			Map<String, Object> data) {

		// The checks run in this order: trace switch, enable flag, caller, then input. Any one
		// that throws stops the call before the service is invoked.
		TraceUtil.checkDisableTrace(api);

		checkApiEnable(api);

		IscApicUtil.checkCaller(api, ISC_APIC_MSERVICE, caller);

		CheckApiParamUtil.checkMsInput(api, data);

		Object[] params = getParams(cachedApi.getInputs(), data);
		Object result = invoke(cachedApi, params);

		return result;
	}

	/**
	 * Fails when the counts differ. If two definitions share an input_field, the later argument
	 * overwrites the earlier one.
	 */
	private static Map<String, Object> prepareParams(DynamicObjectCollection inputs, Object[] args) {
		if (inputs.size() != args.length) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("提供的微服务参数个数与定义不符，要求%1$s个，实际提供%2$s个！", "MicroServiceApiDispatcher_8", "isc-iscb-platform-core",new Object[0]), inputs.size(),
					args.length));
		}

		Map<String, Object> params = new HashMap<String, Object>(inputs.size());

		for (int i = 0; i < inputs.size(); i++) {
			DynamicObject input = (DynamicObject) inputs.get(i);
			String key = input.getString("input_field");
			params.put(key, args[i]);
		}
		return params;
	}

	/**
	 * A field missing from data yields null, and castParams passes null through, so that slot is
	 * null.
	 */
	private static Object[] getParams(DynamicObjectCollection inputs, Map<String, Object> data) {
		Object[] values = new Object[inputs.size()];
		for (int i = 0; i < inputs.size(); i++) {
			DynamicObject object = (DynamicObject) inputs.get(i);
			String field = D.s(object.getString("input_field"));
			values[i] = castParams(data.get(field), D.s(object.getString("input_data_type")));
		}
		return values;
	}

	/**
	 * Null stays null for every type. Matching is case-sensitive: scalar types are lower-case,
	 * while STRUCT, ENTRIES, ARRAY and Set must match exactly. An unknown type returns the value
	 * uncast.
	 */
	public static Object castParams(Object value, String dataType) {
		if (value == null) {
			return null;
		}
		switch (dataType) {
		case "string":
			return value.toString();
		case "boolean":
			return D.x(value);
		case "decimal":
		case "bigdecimal":
			return D.n(value);
		case "integer":
		case "int":
			return D.i(value);
		case "long":
			return D.l(value);
		case "datetime":
			return D.t(value);
		case "double":
			// Parses the text form, so "1.5" gives 1.5 and non-numeric text throws
			// NumberFormatException.
			return Double.parseDouble(value.toString());
		case "STRUCT":
			return castMap(value);
		case "ENTRIES":
			return CollectionUtils.toList(value);
		case "ARRAY":
			return castArray(value);
		case "Set":
			return CollectionUtils.toSet(value);
		default:
			return value;
		}
	}

	@SuppressWarnings("rawtypes")
	private static Object castMap(Object value) {
		if (value instanceof Map) {
			return value;
		}
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数类型应为Map:{}，实际为：%s", "MicroServiceApiDispatcher_9", "isc-iscb-platform-core", new Object[0]), value));
	}

	/**
	 * A List becomes a new Object[], and an object array passes through. A primitive array such as
	 * int[] is not an Object[], so it is rejected.
	 */
	private static Object castArray(Object value) {
		if (value instanceof List) {
			return ((List) value).toArray();
		}
		if (value instanceof Object[]) {
			return value;
		}
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数类型应为数组，实际为：%s", "MicroServiceApiDispatcher_10", "isc-iscb-platform-core", new Object[0]), value));
	}

	private static Object invoke(MicroServiceApi cachedApi, Object[] params) {
		// bos calls do not pass a cloud id, while biz and isv do. Any other service type throws.
		String type = cachedApi.getServiceType();
		if ("bos".equals(type)) {
			return DispatchServiceHelper.invokeBOSService(cachedApi.getAppId(), cachedApi.getServiceName(),
					cachedApi.getMethod(), params);
		} else if ("biz".equals(type)) {
			return DispatchServiceHelper.invokeBizService(cachedApi.getCloudId(), cachedApi.getAppId(),
					cachedApi.getServiceName(), cachedApi.getMethod(), params);
		} else if ("isv".equals(type)) {
			return DispatchServiceHelper.invokeService(cachedApi.getCloudId(), cachedApi.getAppId(),
					cachedApi.getServiceName(), cachedApi.getMethod(), params);
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的微服务类型：%s", "MicroServiceApiDispatcher_11", "isc-iscb-platform-core",new Object[0]), type));
		}
	}

	/**
	 * A disabled API throws with its number in the message.
	 */
	private static void checkApiEnable(DynamicObject api) {
		if (!api.getBoolean("enable")) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("微服务API：%s已禁用，禁止访问。", "MicroServiceApiDispatcher_12", "isc-iscb-platform-core", new Object[0]), api.getString("number")));
		}
	}
}
