/*
 * Runs a configured API call from start to finish. Positional arguments are first mapped onto
 * input field names. Missing values get field defaults, including inside nested maps and lists,
 * and empty values can be dropped. When the API asks for logging, a log record is saved before the
 * call. The call then runs inside a trace frame after the enable and caller-permission checks. One
 * shared end step updates counters, the log and invocation stats for both success and failure. The
 * class also builds input and output parameter schemas and named resource maps from configuration
 * objects.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.api.AbstractApiDispatcher;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

public class IscApicUtil {
	private static Log logger = LogFactory.getLog(IscApicUtil.class);
	private static final String FIELD_CALLER = "caller";

	/**
	 * Each argument is paired with the input field at the same index. A count that differs from
	 * the declared field count fails with IllegalArgumentException before anything is logged.
	 */
	public static Object invoke(final IscApiMeta schema, Object[] args, final String caller) {
		final Map<String, Object> params = prepareParams(schema, args);
		return invoke(schema, params, caller);
	}

	/**
	 * Defaults and omissions are applied before invokeBegin, so the logged params show what the
	 * API actually receives. On failure, invokeEnd receives the Throwable itself so it is counted
	 * as a failure, and the same exception is then rethrown unchanged.
	 */
	public static Object invoke(final IscApiMeta schema, Map<String, Object> params, final String caller) {
		setDefaultValue(schema.getInputs(), params, schema.shouldOmitEmptyParams());
		final DynamicObject log = invokeBegin(schema, caller, params);
		try {
			Object result = invokeWithTrace(caller, schema, params, log);
			// The caller gets the raw result, while the end step records the form produced by
			// AbstractApiDispatcher.resultToMap.
			invokeEnd(log, AbstractApiDispatcher.resultToMap(schema, result), schema.getDynamicObject());
			return result;
		} catch (Throwable e) {
			invokeEnd(log, e, schema.getDynamicObject());
			throw e;
		}
	}

	/**
	 * A null log means logging is off. The trace frame is then labelled "type/number" and keyed by
	 * the API id. Otherwise it is labelled with the log's stored params and keyed by the log
	 * record id.
	 */
	private static Object invokeWithTrace(final String caller, final IscApiMeta schema,
			final Map<String, Object> params, final DynamicObject log) {
		Object result;
		if (log == null) {
			result = TraceStack.run(TraceType.EXE_APIF, schema.getType() + "/" + schema.getNumber(), schema.getId(),
					new TraceTask() {
						@Override
						public Object invoke() {
							return invokeApi(caller, schema, params);
						}
					});
		} else {
			result = TraceStack.run(TraceType.EXE_APIL, log.getString("params"), log.getLong("id"), new TraceTask() {
				@Override
				public Object invoke() {
					return invokeApi(caller, schema, params);
				}
			});
		}
		return result;
	}

	/**
	 * These checks run inside the trace frame and inside invoke's try block. A disabled or
	 * unauthorised API therefore still appears in the trace and still reaches invokeEnd as a
	 * failure. Its exception is not wrapped by the inner invokeApi.
	 */
	private static Object invokeApi(String caller, IscApiMeta schema, Map<String, Object> params) {
		checkDisableTrace(schema);
		checkEnable(schema);
		checkCaller(schema, caller);
		Object result = invokeApi(schema, params);
		return result;
	}

	private static void checkDisableTrace(IscApiMeta schema) {
		if (schema.isDisableTrace()) {
			TraceManager.disableTrace();
		}
	}

	private static void checkEnable(IscApiMeta schema) {
		// A disabled API is rejected only when the application-level control parameter is on; when
		// it is off, disabled APIs still run.
		if (!schema.isEnabled() && AppParameterServiceHelper.isEnableControl()) {
			throw new IscBizException(String.format(ResManager
					.loadKDString("编码为:%s的API未启用.", "IscApicUtil_10", "isc-iscb-platform-core", new Object[0]),
					schema.getNumber()));
		}
	}

	/**
	 * Any Throwable from the API itself is wrapped as API_INVOCATION_FAILED, carrying the number,
	 * the type and the cascaded message.
	 */
	private static Object invokeApi(IscApiMeta schema, Map<String, Object> params) {
		try {
			return schema.invoke(params);
		} catch (Throwable e) {
			throw ApicError.API_INVOCATION_FAILED
					.create(e, new String[] { schema.getNumber(), schema.getType(), StringUtil.getCascadeMessage(e) });
		}
	}

	/**
	 * For each declared field, a null value is replaced by the field default, and the key is
	 * written even if that default is null. Nested schemas are then filled, and when omission is
	 * on, null or "" values are removed. For example, a missing field with a null default and
	 * omission on is put and then removed; with omission off, the key stays with null. The params
	 * map must be mutable.
	 */
	private static void setDefaultValue(IscApiParam schema, Map<String, Object> params, boolean shouldOmitEmptyParams) {
		int j = schema.fieldCount();
		for (int i = 0; i < j; i++) {
			IscApiParam.Field f = schema.getField(i);
			Object value = params.get(f.getName());
			if (value == null) {
				value = f.getDefaultValue();
				params.put(f.getName(), value);
			}
			if (f.getSchema() != null) {
				setDefaultValue(f, value, shouldOmitEmptyParams);
			}
			// The empty check runs after defaulting, so a value of "" is not null and never
			// receives its default. For example, "" with default "A" stays "" and is then removed.
			if(shouldOmitEmptyParams && (value == null || "".equals(value))){
				params.remove(f.getName());
			}
		}
	}

	/**
	 * Only map values and collections are descended into; a scalar value on a field with a nested
	 * schema is left as it is.
	 */
	private static void setDefaultValue(IscApiParam.Field f, Object value, boolean shouldOmitEmptyParams) {
		if (value instanceof Map) {
			setDefaultValue(f.getSchema(), (Map<String, Object>) value, shouldOmitEmptyParams);
		} else if (value instanceof Collection) {
			setDefaultValue(f, (Collection<?>) value, shouldOmitEmptyParams);
		}
	}

	private static void setDefaultValue(IscApiParam.Field f, Collection<?> items, boolean shouldOmitEmptyParams) {
		for (Object item : items) {
			// Non-map items in a list, such as strings or numbers, are skipped.
			if (item instanceof Map) {
				setDefaultValue(f.getSchema(), (Map<String, Object>) item, shouldOmitEmptyParams);
			}
		}
	}

	private static Map<String, Object> prepareParams(IscApiMeta schema, Object[] args) {
		IscApiParam inputs = schema.getInputs();
		checkArgs(inputs, args);
		// A LinkedHashMap keeps keys in field order, which is also the order serialized into the
		// log.
		Map<String, Object> params = new LinkedHashMap<String, Object>(args.length);
		for (int i = 0; i < args.length; i++) {
			String key = inputs.getField(i).getName();
			params.put(key, args[i]);
		}
		return params;
	}
	

	private static void checkArgs(IscApiParam inputs, Object[] args) {
		if (inputs.fieldCount() != args.length) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString(
					"提供的参数个数与定义不符，要求%1$s个，实际提供%2$s个！", "IscApicUtil_11",
					"isc-iscb-platform-core", new Object[0]), inputs.fieldCount(), args.length));
		}
	}

	/**
	 * Runs only for APIs that require authorisation. The caller id must be registered, or
	 * findCaller throws. A permission row matching the API type, the API id and the caller's
	 * registered id must then exist, or an IllegalArgumentException names the caller and the API.
	 */
	private static void checkCaller(IscApiMeta api, String caller) {
		if (!api.isAuthRequired()) {
			return;
		}
		IscApiCaller callerInfo = findCaller(api.getNumber(), api.getType(), caller);
		QFilter filter = new QFilter("type", "=", api.getType()).and("api", "=", api.getId())
				.and("caller", "=", callerInfo.getId());
		if (!QueryServiceHelper.exists("isc_apic_permission", new QFilter[] { filter })) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("调用者（%1$s）没有API授权。被调用的API是：%2$s(%3$s)", "IscApicUtil_12",
							"isc-iscb-platform-core", new Object[0]),
					caller, api.getNumber(), api.getType()));
		}
	}

	private static IscApiCaller findCaller(String apiNumber, String apiType, String caller) {
		IscApiCaller callerInfo = IscApiCaller.get(caller);
		if (callerInfo == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString(
					"调用者标识（%1$s）未注册！被调用的API是：%2$s(%3$s)",
					"IscApicUtil_13", "isc-iscb-platform-core", new Object[0]), caller, apiNumber, apiType));
		}
		return callerInfo;
	}

	/**
	 * Same permission rule as the private overload. Here it works from the raw configuration
	 * object, with the type passed in and auth_required read through D.x.
	 */
	public static void checkCaller(DynamicObject object, String type, String caller) {
		if (!D.x(object.get("auth_required"))) {
			return;
		}
		IscApiCaller callerInfo = findCaller(object.getString("number"), type, caller);
		QFilter filter = new QFilter("type", "=", type).and("api", "=", object.get("id"))
				.and("caller", "=", callerInfo.getId());
		if (!QueryServiceHelper.exists("isc_apic_permission", new QFilter[] { filter })) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("调用者（%1$s）没有API授权。被调用的API是：%2$s(%3$s)", "IscApicUtil_12",
							"isc-iscb-platform-core", new Object[0]),
					caller, object.get("number"), type));
		}
	}

	/**
	 * Returning null here means logging is off. That null later selects the id-keyed trace frame
	 * and skips the log update.
	 */
	private static DynamicObject invokeBegin(IscApiMeta api, String caller, Object params) {
		if (!api.isRecordLog()) {
			return null;
		}
		String apiType = api.getType();
		return loggerBegin(apiType, api.getDynamicObject(), caller, params);
	}

	public static DynamicObject invokeBegin(DynamicObject apiObj, String apiType, String caller, Object params) {
		if (!apiObj.getBoolean("record_log")) {
			return null;
		}
		DynamicObject log = loggerBegin(apiType, apiObj, caller, params);
		return log;
	}

	/**
	 * The log is saved at once in state "R", so a record exists while the call is still running.
	 * Params are stored twice. One copy is a digest form built from the in_digest setting. The
	 * other is the raw JSON trimmed to the configured log size. Server id and caller are trimmed
	 * to 100 and 50 characters to fit their fields.
	 */
	private static DynamicObject loggerBegin(String apiType, DynamicObject apiObj, String caller, Object params) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
		log.set("id", Long.valueOf(IDService.get().genLongId()));
		log.set("type", apiType);
		log.set("api", Long.valueOf(apiObj.getLong("id")));
		log.set("start_time", new Timestamp(System.currentTimeMillis()));
		log.set("state", "R");
		String s = Json.toString(params);
		log.set("params", MQUtil.parseMsgDigest(s, D.s(apiObj.get("in_digest"))));
		log.set("params_tag", StringUtil.trim(s, IscApiSetting.getApiLogParamSize()));
		log.set("server", StringUtil.trim(NetUtil.getServerId(), 100));
		log.set("caller", StringUtil.trim(caller, 50));
		IscLogFactory.getLogService().saveLog(log);
		return log;
	}

	/**
	 * The result is either a Throwable or the converted success result. Counters and invocation
	 * stats are updated even when there is no log record.
	 */
	public static void invokeEnd(DynamicObject log, Object result, DynamicObject apiObj) {
		refreshCounter(result);
		if (log != null) {
			IscLogFactory.getLogService().updateLog(log, result, apiObj);
		}
		refreshInvokeStat(apiObj, result);
	}

	private static void refreshInvokeStat(DynamicObject apiObj, Object result) {
		boolean failed = result instanceof Throwable;
		ApiInvokeStat.createOrUpdateInvokeStat(apiObj, failed);
	}

	/**
	 * The total count rises on every call; the failed count rises only when the result is a
	 * Throwable.
	 */
	private static void refreshCounter(Object result) {
		IscRuntimeInfo info = IscRuntimeInfo.get();
		if (result instanceof Throwable) {
			info.incApiFailedCount();
		}
		info.incApiTotalCount();
	}

	/**
	 * Output fields are built as not required and with no default value.
	 */
	public static IscApiParam getOutputSchema(DynamicObject cfg) {
		DynamicObjectCollection c = cfg.getDynamicObjectCollection("outputs");
		List<IscApiParam.Field> fields = new ArrayList<IscApiParam.Field>(c.size());
		for (DynamicObject p : c) {
			String name = p.getString("output_field");
			String dataType = p.getString("output_data_type");
			String title = p.getString("output_description");
			boolean is_array = p.getBoolean("output_is_array");
			fields.add(new IscApiParam.Field(name, dataType, title, is_array, false, null));
		}
		IscApiParam inputs = new IscApiParam(fields);
		return inputs;
	}

	/**
	 * Default values are kept as the configured strings, so they reach params as strings whatever
	 * the declared data type.
	 */
	public static IscApiParam getInputSchema(DynamicObject cfg) {
		DynamicObjectCollection c = cfg.getDynamicObjectCollection("inputs");
		List<IscApiParam.Field> fields = new ArrayList<IscApiParam.Field>(c.size());
		for (DynamicObject p : c) {
			String name = p.getString("input_field");
			String dataType = p.getString("input_data_type");
			boolean is_array = p.getBoolean("input_is_array");
			String title = p.getString("input_description");
			boolean required = p.getBoolean("required");
			String defaultValue = p.getString("default_value");
			fields.add(new IscApiParam.Field(name, dataType, title, is_array, required, defaultValue));
		}
		IscApiParam inputs = new IscApiParam(fields);
		return inputs;
	}

	/**
	 * Each resource row is keyed by its alias, and on duplicate aliases the later row wins. The
	 * category text is upper-cased before valueOf, so an unknown category throws
	 * IllegalArgumentException. The returned map is mutable, and callers add further entries to
	 * it.
	 */
	static Map<String, Object> getResource(DynamicObject cfg) {
		DynamicObjectCollection items = cfg.getDynamicObjectCollection("resources");
		Map<String, Object> resources = new LinkedHashMap<String, Object>(items.size() + 10);
		for (DynamicObject item : items) {
			DynamicObject ref = item.getDynamicObject("res_ref");
			String s = ((String) item.get("res_category")).toUpperCase();
			ResourceCategory ca = ResourceCategory.valueOf(s);
			Resource res = create(ref, ca);
			String alias = D.s(item.getString("res_alias"));
			resources.put(alias, res);
		}
		return resources;
	}

	private static Resource create(DynamicObject ref, ResourceCategory category) {
		long id = ref.getLong("id");
		String name = ref.getString("number");
		String title = ref.getString("name");
		Resource res = category.create(id, name, title);
		return res;
	}
}
