/*
 * Exposes static entry points that run data-copy triggers and schemas, move records through them,
 * report on executions and reach connectors directly. Trigger-based calls resolve the trigger,
 * have DataCopyTask build an execution record, then either start it in the background or run it in
 * the caller's thread and return a count. Schema-based pull, push, transfer and execute calls
 * build a DataCopyParam and a DataCopyRunner whose anonymous Collector gathers one result map per
 * row, and a private SignalException lets a collector stop the run early. Most map-returning
 * methods catch failures and report them as success=false with a message, so callers must inspect
 * the success key rather than catch exceptions.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTask.InitType;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLog;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLookup;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner.Collector;
import kd.isc.iscb.platform.core.dc.e.ExecutionLogRetry;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.s.CallbackAppendType;
import kd.isc.iscb.platform.core.dc.s.ExtendType;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleConfig;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ListAsWriter;
import kd.isc.iscb.util.io.NullObjectWriter;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Has only static methods and constant fields, so calls share no mutable state through this class.
 */
public class DataCopyOpenApi {
	/**
	 * Field read from a data source's config object to find the connection id that
	 * ConnectionManager and ConnectionConfig expect.
	 */
	private static final String DBLINK_ID = "dblink_id";

	private static final String BOS_ISC_CORE = "isc-iscb-platform-core";
	private static final String DATA = "data";
	private static final String ENTITY_ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";
	private static final String ENTITY_ISC_DATA_COPY_EXEC_LOG = "isc_data_copy_exec_log";
	private static final String PARAMS = "params";
	private static final String ID = "id";
	private static final String REMARK = "remark";
	private static final String IGNORED_COUNT = "ignored_count";
	private static final String FAILED_COUNT = "failed_count";
	private static final String SUCCESS_COUNT = "success_count";
	private static final String STATE = "state";
	private static final String ENTITY_ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	private static final String ERROR_STACK_TRACE = "errorStackTrace";
	private static final String ERROR_MESSAGE = "errorMessage";
	private static final String FIELD_DB_LINK = "dblink";
	private static final String ENTITY_ISC_DATA_SOURCE = "isc_data_source";
	private static final String ENTITY_ISC_DATA_COPY = "isc_data_copy";
	private static final String TOTAL_COUNT = "total_count";
	private static final String NUMBER = "number";
	private static final String ENTITY_ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	private static final String EXECUTION_ID = "execution_id";
	private static final String EXECUTION_STATE = "execution_state";
	private static final String EXECUTION_NUMBER = "execution_number";
	private static final String TRIGGER_NUMBER = "trigger_number";
	private static final String CLOUD_ID = "cloud_id";
	private static final String APP_ID = "app_id";
	private static final String SERVICE_NAME = "service_name";
	private static final String METHOD_NAME = "method_name";
	/**
	 * The four callback fields getCallback requires to be non-empty, checked in this order, so the
	 * first empty one is the key named in the error.
	 */
	private static final String[] keys = { CLOUD_ID, APP_ID, SERVICE_NAME, METHOD_NAME };
	/**
	 * Key holding the Boolean outcome in almost every result map; test it before reading any other
	 * key.
	 */
	private static final String SUCCESS_KEY = "success";

	/**
	 * Builds the localized message each time it is called; four schema-number null checks share
	 * it.
	 */
	private static String get_MSG_SCHEMA_NUMBER_REQUIRED() {
		return ResManager.loadKDString("集成方案编码不能为空。", "DataCopyOpenApi_0", BOS_ISC_CORE, new Object[0]);
	}

	/**
	 * 查找目标对象
	 */
	public static Map<String, Object> lookupTargetOid(String src_oid, String src_cn_number, String src_table,
			String target_cn_number, String tar_table) {
		// On success the map holds target_oid and success=true; any Throwable, including failure
		// to get or close the connection, gives success=false and msg.
		Map<String, Object> result = new HashMap<>();
		// The connection is closed by try-with-resources before the result is returned, whether or
		// not the lookup succeeded.
		try (Connection cn = TX.getConnection("ISCB", true)) {
			String target_oid = lookupTargetOid(cn, src_oid, src_cn_number, src_table, target_cn_number, tar_table);
			result.put("target_oid", target_oid);
			result.put(SUCCESS_KEY, Boolean.TRUE);
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * Runs the same fnumber query twice, once per connection number, to turn each number into a
	 * database-link id, then converts both ids with D.l and hands the whole lookup to
	 * DataCopyOidLookup.
	 */
	public static String lookupTargetOid(Connection cn, String src_oid, String src_cn_number, String src_table,
			String target_cn_number, String tar_table) {

		String sql = "select fid from t_isc_database_link where fnumber=?";
		Object src_cn_id = DbUtil.executeScalar(cn, sql, Collections.singletonList(src_cn_number),
				Collections.singletonList(Types.VARCHAR));
		Object target_cn_id = DbUtil.executeScalar(cn, sql, Collections.singletonList(target_cn_number),
				Collections.singletonList(Types.VARCHAR));

		return DataCopyOidLookup.lookup(src_oid, D.l(src_cn_id), src_table, D.l(target_cn_id), tar_table);
	}

	/**
	 * Overwrites success with false and stores the full text of the throwable under msg; keys the
	 * caller put before the failure, such as trigger_number, stay in the map.
	 */
	private static void setError(Map<String, Object> result, Throwable e) {
		result.put(SUCCESS_KEY, Boolean.FALSE);
		String s = StringUtil.toString(e);
		result.put("msg", s);
	}

	/**
	 * Starts a trigger asynchronously and returns at once with the new execution number. The
	 * callback map is parsed before the trigger is looked up, so bad callback data fails first.
	 * trigger_number is put before anything else and is present even on failure; execution_number
	 * appears only on success.
	 */
	public static Map<String, Object> doCopy(String trigger_number, Map<String, Object> params,
			Map<String, Object> callbackMap) {
		Map<String, Object> result = new HashMap<>();
		try {
			result.put(TRIGGER_NUMBER, trigger_number);
			// A null params map becomes empty because execution() asserts params is non-null;
			// checkParams then reports any parameter the trigger declares as missing.
			params = params == null ? new HashMap<String, Object>() : params;
			Callback callbackInst = getCallback(callbackMap);
			DynamicObject trigger = getTrigger(trigger_number);
			String execution_number = doCopyByTrigger(trigger, params, callbackInst, null);
			result.put(EXECUTION_NUMBER, execution_number);
			result.put(SUCCESS_KEY, Boolean.TRUE);
			result.put("msg", ResManager.loadKDString("提交任务成功！", "DataCopyOpenApi_1", BOS_ISC_CORE, new Object[0]));
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * Returns null, meaning no callback, when the map is null or empty. Otherwise each of the four
	 * keys must hold a non-empty String, and the three optional params are converted with D.s. A
	 * value of another type under a required key fails the String cast, and callers running inside
	 * a catch block report that as success=false.
	 */
	private static Callback getCallback(Map<String, Object> callbackMap) {
		Callback callbackInst = null;
		if (callbackMap != null && callbackMap.size() > 0) {
			for (String key : keys) {
				checkNotEmpty(key, (String) callbackMap.get(key));
			}
			String cloud_id = (String) callbackMap.get(CLOUD_ID);
			String app_id = (String) callbackMap.get(APP_ID);
			String service_name = (String) callbackMap.get(SERVICE_NAME);
			String method_name = (String) callbackMap.get(METHOD_NAME);
			callbackInst = new Callback(cloud_id, app_id, service_name, method_name);
			callbackInst.setParam1(D.s(callbackMap.get("param1")));
			callbackInst.setParam2(D.s(callbackMap.get("param2")));
			callbackInst.setParam3(D.s(callbackMap.get("param3")));
		}
		return callbackInst;
	}

	private static void checkNotEmpty(String key, String value) {
		if (StringUtils.isEmpty(value)) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("回调信息中%1$s的值为空", "DataCopyOpenApi_52", BOS_ISC_CORE, new Object[0]), key));
		}
	}

	/**
	 * Asserts the id is non-null, loads the trigger through DataCopyTrigger.get and returns the
	 * number of the started execution.
	 */
	public static String doCopyById(Object id, Map<String, Object> params, Callback callback,
			DynamicObject parent_execution) {
		Assert.notNull(id,
				ResManager.loadKDString("启动方案ID不可为空。", "DataCopyOpenApi_4", BOS_ISC_CORE, new Object[0]));
		DynamicObject trigger = DataCopyTrigger.get(D.l(id));
		return doCopyByTrigger(trigger, params, callback, parent_execution);
	}

	/**
	 * Shared by doCopy, doCopyById and the batch launcher: validates, creates and starts the
	 * execution, then returns its number, which callers use to poll getExecutionState.
	 */
	public static String doCopyByTrigger(DynamicObject trigger, Map<String, Object> params, Callback callback,
			DynamicObject parent_execution) {
		DynamicObject execution = execution(trigger, params, callback, parent_execution);
		DataCopyTask.start(execution);
		return execution.getString(NUMBER);
	}

	/**
	 * Same flow as doCopyById, but without the null-id assert and returning the execution's
	 * numeric id instead of its number.
	 */
	public static long doCopyByTriggerId(Object id, Map<String, Object> params, Callback callback,
			DynamicObject parent_execution) {
		DynamicObject trigger = DataCopyTrigger.get(D.l(id));
		DynamicObject execution = execution(trigger, params, callback, parent_execution);
		DataCopyTask.start(execution);
		return ((DynamicObject) execution).getLong(ID);
	}

	/**
	 * Validates params against the trigger's declared parameters, then creates an execution marked
	 * InitType.API_ASYN. A null from DataCopyTask.create is treated as the trigger already having
	 * an execution in progress, and the error names the trigger number.
	 */
	private static DynamicObject execution(DynamicObject trigger, Map<String, Object> params, Callback callback,
			DynamicObject parent_execution) {
		Assert.notNull(params,
				ResManager.loadKDString("执行参数params不允许为空", "DataCopyOpenApi_5", BOS_ISC_CORE, new Object[0]));
		checkParams(trigger, params);
		DynamicObject execution = DataCopyTask.create(trigger, params, callback, parent_execution,
				InitType.API_ASYN);
		if (execution == null) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("本启动方案(%s)正在执行，必须结束后才能再次执行！", "DataCopyOpenApi_53",
							BOS_ISC_CORE, new Object[0]), trigger.getString(NUMBER)));
		}
		return execution;
	}

	/**
	 * An empty data map is rejected; the created execution is started and its primary key is
	 * returned, cast to Long.
	 */
	public static Long start(long trigger, Map<String, Object> data) {
		if (data.size() == 0) {
			throw new IscBizException(ResManager.loadKDString("数据不可为空", "DataCopyOpenApi_8", BOS_ISC_CORE, new Object[0]));
		}
		DynamicObject execution = DataCopyTask.create(trigger, data);
		DataCopyTask.start(execution);
		return (Long) execution.getPkValue();
	}

	public static Long start(long trigger, List<Map<String, Object>> list) {
		return start(trigger, list, null);
	}

	/**
	 * initType may be null, as the two-argument overload passes; an empty list is rejected before
	 * any execution is created.
	 */
	public static Long start(long trigger, List<Map<String, Object>> list, InitType initType) {
		if (list.size() == 0) {
			throw new IscBizException(ResManager.loadKDString("数据列表不可为空", "DataCopyOpenApi_9", BOS_ISC_CORE, new Object[0]));
		}
		DynamicObject execution = DataCopyTask.create(trigger, list, initType);
		DataCopyTask.start(execution);
		return (Long) execution.getPkValue();
	}

	/**
	 * 同步操作调用
	 * 
	 * @param trigger_number
	 *            方案编码
	 * @param dataSet
	 *            数据集合
	 */
	public static Map<String, Object> push(String trigger_number, List<Map<String, Object>> dataSet) {
		Map<String, Object> result = new HashMap<>();
		try {
			DynamicObject trigger = getTrigger(trigger_number);
			int totalCount = push(trigger, dataSet);
			result.put(TRIGGER_NUMBER, trigger_number);
			result.put(SUCCESS_KEY, Boolean.TRUE);
			result.put(TOTAL_COUNT, totalCount);
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}
	
	/**
	 * Converts the objects with the fields the trigger's schema needs, then delegates. That
	 * conversion runs outside any catch block, so an unknown trigger number throws here instead of
	 * giving success=false.
	 */
	public static Object push(String trigger_number, DynamicObject[] objects) {
		List<Map<String, Object>> dataList = getSrcDataListByTrigger(trigger_number, objects);
		return push(trigger_number, dataList);
	}

	/**
	 * Takes the schema number from the trigger's data_copy.number property, so the objects are
	 * read with the fields that schema declares.
	 */
	private static List<Map<String, Object>> getSrcDataListByTrigger(String trigger_number,
			DynamicObject[] objects) {
		DynamicObject trigger = getTrigger(trigger_number);
		String schema_number = trigger.getString("data_copy.number");
		return getSrcDataList(schema_number, objects);
	}

	/**
	 * 异步调用操作
	 * 
	 * @param trigger_number
	 *            方案编码
	 * @param dataSet
	 *            数据集合
	 * @param callback
	 *            回调方法
	 */
	public static Map<String, Object> submit(String trigger_number, List<Map<String, Object>> dataSet,
			Map<String, Object> callback) {
		Map<String, Object> result = new HashMap<>();
		try {
			DynamicObject execution = DataCopyTask.createByNumber(trigger_number, dataSet, getCallback(callback));
			DataCopyTask.start(execution);
			result.put(EXECUTION_NUMBER, execution.getString(NUMBER));
			result.put(SUCCESS_KEY, Boolean.TRUE);
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}
	
	public static Map<String, Object> submit(String trigger_number, DynamicObject[] objects,
			Map<String, Object> callback) {
		List<Map<String, Object>> dataList = getSrcDataListByTrigger(trigger_number, objects);
		return submit(trigger_number, dataList, callback);
	}

	/**
	 * 翻译对象接口，返回翻译对象
	 * 
	 * @param trigger_number
	 *            方案编码
	 * @param dataSet
	 *            数据集合
	 */
	public static Map<String, Object> translate(String trigger_number, List<Map<String, Object>> dataSet) {
		Map<String, Object> result = new HashMap<>();
		try {
			DynamicObject trigger = getTrigger(trigger_number);
			List<Map<String, Object>> tars = translate(trigger, dataSet);
			result.put(TRIGGER_NUMBER, trigger_number);
			result.put(SUCCESS_KEY, Boolean.TRUE);
			result.put(DATA, tars);
			result.put(TOTAL_COUNT, tars.size());
		} catch (Throwable e) {
			result.put(SUCCESS_KEY, Boolean.FALSE);
			String s = StringUtil.toString(e);
			// For example, a 2500-character stack trace keeps only its first 1000 characters.
			if (s != null && s.length() > 1000) {
				s = s.substring(0, 1000);
			}
			result.put("msg", s);
		}
		return result;
	}
	
	public static Map<String, Object> translate(String trigger_number, DynamicObject[] objects) {
		List<Map<String, Object>> dataList = getSrcDataListByTrigger(trigger_number, objects);
		return translate(trigger_number, dataList);
	}

	/**
	 * The sync execution record is created with the same list the reader wraps, so the record and
	 * the run see identical data; the returned count comes from DataCopyTask.execute.
	 */
	public static int push(DynamicObject trigger, List<Map<String, Object>> dataSet) {
		ListAsReader<Map<String, Object>> reader = new ListAsReader<>(dataSet);
		DynamicObject execution = DataCopyTask.createSyncExecution(trigger, dataSet);
		return DataCopyTask.execute(execution, reader);
	}

	/**
	 * The runner is built only to obtain its input and mapping, and run() is never called. Each
	 * source map read until input.read() returns null is passed through translateAll, and the
	 * result is written, giving one target map per source map read.
	 */
	public static List<Map<String, Object>> translate(DynamicObject trigger, List<Map<String, Object>> dataSet) {
		ListAsReader<Map<String, Object>> reader = new ListAsReader<>(dataSet);
		ListAsWriter<Map<String, Object>> writer = new ListAsWriter<>();
		DataCopyRunner runner = new DataCopyRunner(trigger, reader, writer, null);
		DataCopyInput input = runner.getInput();
		for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
			Map<String, Object> tar = runner.getMapping().translateAll(src);
			writer.write(tar);
		}
		return writer.getList();
	}

	/**
	 * Throws an IscBizException naming the number when no trigger matches; methods that call it
	 * inside a catch block turn this into success=false.
	 */
	public static DynamicObject getTrigger(String trigger_number) {
		DynamicObject trigger = DataCopyTrigger.getByNumber(trigger_number);
		if (trigger == null) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("编码为（%s）的启动方案未找到。",
							"DataCopyOpenApi_54", BOS_ISC_CORE, new Object[0]), trigger_number));
		}
		return trigger;
	}

	/**
	 * The runner gets no reader, only filter_params, so rows come from the trigger's configured
	 * source. With needTranslate false the raw source rows are written; with true, the writer
	 * receives whatever a full runner.run() outputs.
	 */
	public static Map<String, Object> query(String trigger_number, Map<String, Object> filter_params,
			boolean needTranslate) {
		Map<String, Object> result = new HashMap<>();
		try {
			DynamicObject trigger = getTrigger(trigger_number);
			ListAsWriter<Map<String, Object>> writer = new ListAsWriter<>();
			DataCopyRunner runner = new DataCopyRunner(trigger, null, writer, filter_params);
			if (!needTranslate) {
				onlyReadData(runner);
			} else {
				runner.run();
			}
			result.put(TRIGGER_NUMBER, trigger_number);
			result.put(SUCCESS_KEY, Boolean.TRUE);
			result.put(DATA, writer.getList());
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * Copies each input row to the runner's output unchanged, skipping mapping entirely.
	 */
	private static void onlyReadData(DataCopyRunner runner) {
		DataCopyInput input = runner.getInput();
		for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
			runner.getOutput().write(src);
		}
	}

	// 拉取上游系统的数据。
	public static List<Map<String, Object>> pullBySchema(String schema_number, Map<String, Object> filter, long limit,
			boolean ignoreError) {
		Assert.notNull(schema_number, get_MSG_SCHEMA_NUMBER_REQUIRED());
		Assert.isTrue(limit <= 10000, ResManager.loadKDString("最大取数行数不超过10000行", "DataCopyOpenApi_12", BOS_ISC_CORE,
				new Object[0]));
		DataCopyParam param = createDataCopyParam(schema_number, filter, limit, ignoreError);
		return innerPullData(param, ignoreError);
	}

	/**
	 * The runner's writer is a NullObjectWriter, so mapped rows reach the caller only through the
	 * collector, which fills result. A collector-requested stop is swallowed, leaving the rows
	 * collected so far.
	 */
	private static List<Map<String, Object>> innerPullData(DataCopyParam param, boolean ignoreError) {
		List<Map<String, Object>> result = new ArrayList<>();
		DataCopyRunner runner = new DataCopyRunner(param, createTarCollector(param, result, ignoreError), null,
				new NullObjectWriter());
		runDataCopyRunner(runner);
		return result;
	}

	/**
	 * Same as the number-based overload, but with the schema object already loaded and no null
	 * check on it.
	 */
	public static List<Map<String, Object>> pullBySchema(DynamicObject schema, Map<String, Object> filter, long limit,
			boolean ignoreError) {
		Assert.isTrue(limit <= 10000, ResManager.loadKDString("最大取数行数不超过10000行", "DataCopyOpenApi_12", BOS_ISC_CORE,
				new Object[0]));
		DataCopyParam param = makeDcParamForPull(schema, filter, (int) limit, ignoreError);
		return innerPullData(param, ignoreError);
	}

	/**
	 * Only SignalException, thrown by this class's collectors, is swallowed so the partial results
	 * stand; any other exception propagates. clearLastRow runs in every case.
	 */
	private static void runDataCopyRunner(DataCopyRunner runner) {
		try {
			runner.run();
		} catch (SignalException e) {
			// ignore
		} finally {
			runner.clearLastRow();
		}
	}

	private static DataCopyParam createDataCopyParam(String schema_number, Map<String, Object> filter, long limit,
			boolean ignoreError) {
		DynamicObject dc = DataCopySchema.getByNumber(schema_number);
		return makeDcParamForPull(dc, filter, (int) limit, ignoreError);
	}

	/**
	 * ignoreError turns on resume-on-error so the runner keeps going after a failed row; limit
	 * becomes the runner's maximum row count.
	 */
	private static DataCopyParam makeDcParamForPull(DynamicObject dc, Map<String, Object> filter, int limit,
			boolean ignoreError) {
		DataCopyParam param = new DataCopyParam(dc, filter);
		if (ignoreError) {
			param.setResumeOnError();
		}
		param.setMaxCount(limit);
		return param;
	}

	/**
	 * Each mapped row has $action removed and is added to result even when it failed. On error the
	 * message records the row's 1-based position, the source key name and value and the cause; the
	 * stack trace is stored only if the row has none yet. Without ignoreError the SignalException
	 * ends the run, so the failed row is the last one in the list.
	 */
	private static Collector createTarCollector(DataCopyParam param, List<Map<String, Object>> result,
			boolean ignoreError) {
		return new Collector() {
			@Override
			public void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err) {
				tar.remove("$action");

				result.add(tar);
				if (err != null) {
					String pk = param.getSourcePrimaryKey();
					String message = String.format(
							ResManager.loadKDString("第%1$s条数据%2$s[%3$s]取数或转换过程发生异常，原因是：%4$s", "DataCopyOpenApi_55", BOS_ISC_CORE,
									new Object[0]),
							result.size(), pk, src.get(pk), err.getMessage());
					tar.put(ERROR_MESSAGE, message);
					tar.putIfAbsent(ERROR_STACK_TRACE, StringUtil.toString(err));
					if (!ignoreError) {
						throw new SignalException(message, err);
					}
				}
			}
		};
	}

	/**
	 * Rejects a null schema number, then loads the schema and maps the list.
	 */
	public static List<Map<String, Object>> transferBySchema(String schema_number, List<Map<String, Object>> list) {
		DynamicObject dc = getDcSchemaByNumber(schema_number);
		return transferBySchema(dc, list);
	}

	/**
	 * Maps caller-supplied rows through the schema without saving them, returning what the writer
	 * collected. The collector throws a plain HandledException rather than SignalException, so
	 * runDataCopyRunner lets the first row error escape to the caller.
	 */
	public static List<Map<String, Object>> transferBySchema(DynamicObject dc, List<Map<String, Object>> list) {
		DataCopyParam param = new DataCopyParam(dc);
		ListAsWriter<Map<String, Object>> writer = new ListAsWriter<>();
		ListAsReader<Map<String, Object>> reader = new ListAsReader<>(list);
		DataCopyRunner.Collector collector = createTransformerCollector(writer);
		DataCopyRunner runner = new DataCopyRunner(param, collector, reader, writer);
		runDataCopyRunner(runner);
		return writer.getList();
	}

	private static DynamicObject getDcSchemaByNumber(String schema_number) {
		Assert.notNull(schema_number, get_MSG_SCHEMA_NUMBER_REQUIRED());
		return DataCopySchema.getByNumber(schema_number);
	}
	
	public static List<Map<String, Object>> transferBySchema(String schema_number, DynamicObject[] objects) {
		List<Map<String, Object>> dataList = getSrcDataList(schema_number, objects);
		return transferBySchema(schema_number, dataList);
	}

	/**
	 * Uses SQLUtil.prepareRequires to decide which fields each DynamicObject contributes,
	 * producing one map per object in array order.
	 */
	public static List<Map<String, Object>> getSrcDataList(String schema_number, DynamicObject[] objects) {
		DynamicObject dc = getDcSchemaByNumber(schema_number);
		List<Map<String, Object>> list = new ArrayList<>(objects.length);
		Map<String, Object> requires = SQLUtil.prepareRequires(dc);
		for (DynamicObject object : objects) {
			Map<String, Object> map = DynamicObjectUtil.object2Map(object, requires);
			list.add(map);
		}
		return list;
	}

	/**
	 * An error aborts the whole transfer. The reported position is writer.size() + 1, so with two
	 * rows already written the message says 3. $action is removed only from rows that did not
	 * fail.
	 */
	private static Collector createTransformerCollector(ListAsWriter<Map<String, Object>> writer) {
		return new Collector() {
			@Override
			public void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err) {
				if (err != null) {
					throw new HandledException(
							String.format(ResManager.loadKDString("第%1$s条输入数据ID[%2$s]转换过程发生异常!",
									"DataCopyOpenApi_56", BOS_ISC_CORE, new Object[0]),
									writer.size() + 1, src.get("id")), err);
				}
				tar.remove("$action");
			}
		};
	}

	// 同步上游系统的数据，并生成下游数据对应的参数信息。
	public static List<Map<String, Object>> pushBySchema(String schema_number, List<Map<String, Object>> list,
			boolean ignoreError) {
		Assert.notNull(schema_number, get_MSG_SCHEMA_NUMBER_REQUIRED());
		DataCopyParam param = createDataCopyParam(schema_number, ignoreError);
		return innerPushData(param, list, ignoreError);
	}

	/**
	 * The runner has no writer; everything the caller sees comes from the response collector.
	 */
	private static List<Map<String, Object>> innerPushData(DataCopyParam param, List<Map<String, Object>> list,
			boolean ignoreError) {
		List<Map<String, Object>> responses = new ArrayList<>(list.size());
		Collector collector = createResponseCollector(param, responses, ignoreError);
		DataCopyRunner runner = new DataCopyRunner(param, collector, new ListAsReader<>(list), null);
		runDataCopyRunner(runner);
		return responses;
	}
	
	/**
	 * Converts the objects with the fields the schema needs, then pushes them like the list
	 * overload.
	 */
	public static List<Map<String, Object>> pushBySchema(String schema_number, DynamicObject[] objects,
			boolean ignoreError) {
		List<Map<String, Object>> dataList = getSrcDataList(schema_number, objects);
		return pushBySchema(schema_number, dataList, ignoreError);
	}

	/**
	 * Push counterpart of the filter-taking overload: no filter and no row limit.
	 */
	private static DataCopyParam createDataCopyParam(String schema_number, boolean ignoreError) {
		DynamicObject dc = DataCopySchema.getByNumber(schema_number);
		return makeDcParamForPush(dc, ignoreError);
	}

	private static DataCopyParam makeDcParamForPush(DynamicObject dc, boolean ignoreError) {
		DataCopyParam param = new DataCopyParam(dc);
		if (ignoreError) {
			param.setResumeOnError();
		}
		return param;
	}

	/**
	 * Builds one response per collected row, even a failed one. A runner error replaces any
	 * errorMessage that setResponse copied from $error_message, while an existing stack trace is
	 * kept because putIfAbsent is used. The position in the message is responses.size() after the
	 * add, so it is 1-based.
	 */
	private static Collector createResponseCollector(DataCopyParam param, List<Map<String, Object>> responses,
			boolean ignoreError) {
		return new Collector() {
			@Override
			public void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err) {
				Map<String, Object> response = new LinkedHashMap<>();
				setResponse(param, response, tar, src);
				responses.add(response);
				if (err != null) {
					String message = String.format(
							ResManager.loadKDString("第%1$s条输入数据%2$s[%3$s]推送过程发生异常，原因是：%4$s", "DataCopyOpenApi_57", BOS_ISC_CORE,
									new Object[0]),
							responses.size(), param.getSourcePrimaryKey(), src.get(param.getSourcePrimaryKey()),
							err.getMessage());
					response.put(ERROR_MESSAGE, message);
					// 输出异常堆栈
					response.putIfAbsent(ERROR_STACK_TRACE, StringUtil.toString(err));
					if (!ignoreError) {
						throw new SignalException(message, err);
					}
				}
			}
		};
	}

	/**
	 * Private marker type: runDataCopyRunner catches only this class, which separates a stop
	 * requested by a collector from other HandledExceptions.
	 */
	private static class SignalException extends HandledException {
		private static final long serialVersionUID = -7787272655897070441L;

		public SignalException(String message, Throwable e) {
			super(message, e);
		}
	}

	/**
	 * The target key's value is stored both under the key's own name and as tarId, with srcId
	 * taken from the source key. LinkedHashMap keeps this order in the response. errorMessage is
	 * set only when the row carries $error_message.
	 */
	private static void setResponse(DataCopyParam param, Map<String, Object> response, Map<String, Object> tar,
			Map<String, Object> src) {
		response.put(param.getTargetPrimaryKey(), tar.get(param.getTargetPrimaryKey()));
		response.put("srcId", src.get(param.getSourcePrimaryKey()));
		response.put("tarId", tar.get(param.getTargetPrimaryKey()));
		response.put("type", D.s(tar.get("$action")));
		String message = D.s(tar.get("$error_message"));
		if (message != null) {
			response.put(ERROR_MESSAGE, message);
		}
	}

	/**
	 * 根据指定的属性执行同步方案。
	 * 
	 * @param schema_number
	 *            同步方案编码
	 * @param filter
	 *            条件参数
	 * 
	 * @return 执行结果
	 */
	public static List<Map<String, Object>> executeBySchema(String schema_number, Map<String, Object> filter, int limit,
			boolean ignoreError) {
		Assert.notNull(schema_number, get_MSG_SCHEMA_NUMBER_REQUIRED());
		Assert.isTrue(limit <= 10000, ResManager.loadKDString("最大执行行数不超过10000行", "DataCopyOpenApi_20", BOS_ISC_CORE,
				new Object[0]));
		List<Map<String, Object>> result = new ArrayList<>();
		DataCopyParam param = createDataCopyParam(schema_number, filter, limit, ignoreError);
		DataCopyRunner runner = new DataCopyRunner(param, createResponseCollector(param, result, ignoreError));
		runDataCopyRunner(runner);
		return result;
	}

	/**
	 * Every parameter the trigger declares must be present and non-null in params. A List value
	 * skips the type check; any other value is compared as a string with
	 * DataTypeEqualsUtil.isMatchType. Keys the trigger does not declare are never examined.
	 */
	private static void checkParams(DynamicObject trigger, Map<String, Object> params) {
		DynamicObjectCollection c = trigger.getDynamicObjectCollection("params_entryentity");
		for (DynamicObject o : c) {
			String name = o.getString("params_name");
			String dataType = o.getString("params_data_type");
			Object value = params.get(name);
			if (value == null) {
				throw new IllegalArgumentException(String
						.format(ResManager.loadKDString("参数%s不存在或者值为空！", "DataCopyOpenApi_58", BOS_ISC_CORE, new Object[0]), name));
			}
			if (value instanceof List || DataTypeEqualsUtil.isMatchType(D.s(value), dataType)) {
				continue;
			}
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("参数%s值格式不正确！", "DataCopyOpenApi_59", BOS_ISC_CORE, new Object[0]), name));
		}
	}

	/**
	 * 获取执行结果
	 * 
	 * @param execution_number
	 *            执行编码
	 * @return 执行结果
	 */
	public static Map<String, Object> getExecutionState(String execution_number) {
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_COPY_EXECUTION,
				"number,state,total_count,success_count,failed_count,ignored_count",
				new QFilter[] { new QFilter("number", "=", execution_number) });
		if (exe != null) {
			return getExecutionInfo(exe);
		} else {
			Map<String, Object> result = new HashMap<>(4);
			result.put(EXECUTION_NUMBER, execution_number);
			result.put(REMARK, String.format(
					ResManager.loadKDString("未查到执行结果编码为[%s]的记录！", "DataCopyOpenApi_60", BOS_ISC_CORE, new Object[0]),
					execution_number));
			return result;
		}
	}

	/**
	 * Looks up by primary key instead of number and passes the loaded object straight to
	 * getExecutionInfo.
	 */
	public static Map<String, Object> getExecutionState(long executionId) {
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(executionId, ENTITY_ISC_DATA_COPY_EXECUTION,
				"number,state,total_count,success_count,failed_count,ignored_count");
		return getExecutionInfo(exe);
	}

	/**
	 * Counts are returned as strings and remark is null on success. Any Throwable puts its text,
	 * cut to 1000 characters, into remark, and keys filled before the failure stay in the map.
	 */
	private static Map<String, Object> getExecutionInfo(DynamicObject exe) {
		Map<String, Object> map = new LinkedHashMap<>(16);
		try {
			map.put(ID, exe.getPkValue());
			map.put(EXECUTION_NUMBER, exe.get(NUMBER));
			map.put(STATE, exe.getString(STATE));
			map.put(TOTAL_COUNT, exe.getString(TOTAL_COUNT));
			map.put(SUCCESS_COUNT, exe.getString(SUCCESS_COUNT));
			map.put(FAILED_COUNT, exe.getString(FAILED_COUNT));
			map.put(IGNORED_COUNT, exe.getString(IGNORED_COUNT));
			map.put(REMARK, null);
		} catch (Throwable e) {
			String s = StringUtil.toString(e);
			if (s != null && s.length() > 1000) {
				s = s.substring(0, 1000);
			}
			map.put(REMARK, s);
		}
		return map;
	}

	/**
	 * Queries only the id field, and throws naming both the entity and the number when no row
	 * matches.
	 */
	private static Object getPKByNumber(String entity, String number) {
		QFilter qFilter = new QFilter("number", "=", number);
		DynamicObject object = QueryServiceHelper.queryOne(entity, ID, new QFilter[] { qFilter });
		if (object == null) {
			throw new IscBizException(String.format(ResManager
					.loadKDString("元数据[%1$s]根据编码%2$s未找到记录！", "DataCopyOpenApi_61", BOS_ISC_CORE, new Object[0]),
					entity, number));
		}
		return object.get(ID);
	}

	/**
	 * Launches each entry on its own through doCopy, which catches its own failures, so one bad
	 * entry never stops the rest. The result list matches the input in size and order. The counter
	 * i gives the 1-based position used in the error for a malformed entry.
	 */
	public static List<Map<String, Object>> doCopyBatch(List<Map<String, Object>> triggers) {
		List<Map<String, Object>> resultList = new ArrayList<>(triggers.size());
		int i = 0;
		for (Map<String, Object> trigger : triggers) {
			i++;
			Map<String, Object> result = new HashMap<>();
			// Only the presence of the params key is checked; a null value under it is accepted,
			// and doCopy replaces it with an empty map.
			if (trigger.get(TRIGGER_NUMBER) != null && trigger.containsKey(PARAMS)) {
				result = doCopy((String) trigger.get(TRIGGER_NUMBER).toString(),
						(Map<String, Object>) trigger.get(PARAMS), (Map<String, Object>) trigger.get("callback"));
			} else {
				result.put(SUCCESS_KEY, Boolean.FALSE);
				String s = ResManager.loadKDString("第%s个方案未提供启动方案编码或参数字段，或方案编码字段值为null",
						"DataCopyOpenApi_62", BOS_ISC_CORE, new Object[0]);
				result.put("msg", String.format(s, i));
			}
			resultList.add(result);
		}
		return resultList;
	}

	/**
	 * Validates every entry before launching anything, so one malformed entry rejects the whole
	 * batch. Entries are keyed by trigger number, so a repeated number keeps only the params of
	 * its last occurrence. All child executions share one callback and one parent execution.
	 */
	public static Map<String, Object> doCopyBatchCallBackOnce(List<Map<String, Object>> triggers,
			Map<String, Object> callbackMap) {
		Map<String, Object> result = new HashMap<>();
		try {
			// 解析triggers的trigger_number及其参数
			int i = 0;

			Map<String, Object> number_params_map = new HashMap<String, Object>(triggers.size());
			for (Map<String, Object> trigger : triggers) {
				i++;
				if (trigger.get(TRIGGER_NUMBER) != null && trigger.containsKey(PARAMS)) {
					number_params_map.put(trigger.get(TRIGGER_NUMBER).toString(),
							(Map<String, Object>) trigger.get(PARAMS));
				} else {
					throw new IscBizException(String.format(
							ResManager.loadKDString("第%s个方案未提供启动方案编码或参数字段，或方案编码字段值为null",
									"DataCopyOpenApi_62", BOS_ISC_CORE, new Object[0]),
							i));
				}
			}
			// callback封装后获取到回调方法
			Callback callbackInst = getCallback(callbackMap);
			// 按顺序执行，生成执行结果并返回
			String execution_number = generateParentExecutionAndCopy(number_params_map, callbackInst);
			result.put("parent_execution_number", execution_number);
			result.put(SUCCESS_KEY, Boolean.TRUE);
			result.put("msg", ResManager.loadKDString("提交任务成功！", "DataCopyOpenApi_1", BOS_ISC_CORE, new Object[0]));
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * Loads every requested trigger in a single query. If fewer come back, the found numbers are
	 * removed from the request list so that only the missing ones are reported: asking for A, B
	 * and C and finding A and C reports [B]. Children start in the query's result order, and a
	 * failure partway leaves the earlier children already started.
	 */
	private static String generateParentExecutionAndCopy(Map<String, Object> number_params_map, Callback callbackInst) {
		List<String> numberList = new ArrayList<>(number_params_map.keySet());

		QFilter numberFilter = new QFilter(NUMBER, "in", numberList);
		DynamicObjectCollection triggerCollection = QueryServiceHelper.query(ENTITY_ISC_DATA_COPY_TRIGGER, "id,number",
				new QFilter[] { numberFilter });
		if (numberList.size() != triggerCollection.size()) {
			for (DynamicObject trigger : triggerCollection) {
				String number = trigger.getString(NUMBER);
				numberList.remove(number);
			}
			throw new IscBizException(String.format(ResManager.loadKDString("找不到编码为%s对应的方案",
					"DataCopyOpenApi_63", BOS_ISC_CORE, new Object[0]), D.s(numberList)));
		}
		// 生成父执行
		DynamicObject parentExecution = DataCopyTask.createParentExecution();
		// 按照顺序执行
		for (DynamicObject trigger : triggerCollection) {
			String number = trigger.getString(NUMBER);
			// The query fetched only id and number, so each trigger is loaded again by number to
			// get the full object doCopyByTrigger needs.
			doCopyByTrigger(DataCopyTrigger.getByNumber(number),
					(Map<String, Object>) number_params_map.get(number), callbackInst, parentExecution);
		}

		return parentExecution.getString(NUMBER);
	}

	/**
	 * Returns the newest logs first, ordered by modify_time descending. limit is clamped: 0 or
	 * less becomes 1 and anything above 100 becomes 100, so 250 fetches 100. No matching keys
	 * gives success with an empty list.
	 */
	public static Map<String, Object> queryExecutionLogs(String executionId, int limit) {
		Map<String, Object> result = new HashMap<>();
		QFilter filter = new QFilter("data_copy_execution", "=", D.l(executionId));
		try {
			Assert.notNull(executionId, ResManager.loadKDString("执行id不允许为空",
					"DataCopyOpenApi_32", BOS_ISC_CORE, new Object[0]));
			List<Object> pks = QueryServiceHelper.queryPrimaryKeys(ENTITY_ISC_DATA_COPY_EXEC_LOG,
					new QFilter[] { filter }, "modify_time desc", limit <= 0 ? 1 : Math.min(limit, 100));
			if (pks.isEmpty()) {
				result.put(SUCCESS_KEY, Boolean.TRUE);
				result.put(DATA, Collections.emptyList());
				return result;
			}
			DynamicObject[] logs = BusinessDataServiceHelper.load(pks.toArray(),
					EntityMetadataCache.getDataEntityType(ENTITY_ISC_DATA_COPY_EXEC_LOG));
			List<Map<String, Object>> list = new ArrayList<>(logs.length);
			for (DynamicObject log : logs) {
				list.add(DynamicObjectUtil.object2Map(log));
			}
			result.put(SUCCESS_KEY, Boolean.TRUE);
			result.put(DATA, list);
		} catch (Exception e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * Reruns the log entry through ExecutionLogRetry, then reloads it so the returned map shows
	 * its state after the retry.
	 */
	public static Map<String, Object> retryLog(String logId) {
		Map<String, Object> result = new HashMap<>();

		try {
			Assert.notNull(logId, ResManager.loadKDString("日志id不允许为空",
					"DataCopyOpenApi_33", BOS_ISC_CORE, new Object[0]));
			ExecutionLogRetry.execute(logId);

			DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY_ISC_DATA_COPY_EXEC_LOG);
			result.put(DATA, DynamicObjectUtil.object2Map(log));
			result.put(SUCCESS_KEY, Boolean.TRUE);
		} catch (Exception e) {
			setError(result, e);
		}

		return result;
	}

	/**
	 * Resolves the connection number to a system id and builds the same virtual oid DataCopyOidLog
	 * generates, then takes the newest relation row by ftime. The table name is upper-cased both
	 * in the query and in the result. Without a matching row, the result holds only the lookup
	 * inputs and success.
	 */
	public static Map<String, Object> findLastLog(String cn_number, String table_name, String oid) {
		Map<String, Object> result = new HashMap<>();
		try (Connection cn = TX.getConnection("ISCB", true)) {
			String sql = "select fid from t_isc_database_link where fnumber=?";
			Object system = DbUtil.executeScalar(cn, sql, Collections.singletonList(cn_number),
					Collections.singletonList(Types.VARCHAR));
			String vid = DataCopyOidLog.generateVirtualOID(D.l(system), table_name, oid);
			sql = "SELECT TOP 1 fid,flog_id,ftask,ftrigger,fschema,fstatus FROM t_iscb_bill_log_relation WHERE fvid=? and ftable_name=? and fsystem=? and foid = ? ORDER BY ftime desc";
			List<Object> params = Arrays.asList(vid, table_name.toUpperCase(), system, oid);
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
			DataRow row = DbUtil.executeRow(cn, sql, params, types);
			result.put("vid", vid);
			result.put("system", system);
			result.put("table_name", table_name.toUpperCase());
			result.put("oid", oid);
			if (row != null) {
				result.put("oid_log_id", row.get("fid"));
				result.put("data_log_id", row.get("flog_id"));
				result.put("task_id", D.l(row.get("ftask")));
				result.put("trigger", D.l(row.get("ftrigger")));
				result.put("schema", row.get("fschema"));
				result.put("status", D.i(row.get("fstatus")));
			}
			result.put(SUCCESS_KEY, Boolean.TRUE);
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	// 根据值转换规则编码查找映射值
	public static Map<String, Object> findMappingValue(String ruleNumber, String value, int extendType) {
		Map<String, Object> result = new HashMap<>();
		try {
			DynamicObject cfg = ValueConversionRuleConfig.getByNumber(ruleNumber);
			Object o = MapDataUtil.findMappingValue(value, cfg);
			if (o != null && extendType > 0) {
				loadExtendInfo(extendType, result, cfg);
			}
			result.put(SUCCESS_KEY, Boolean.TRUE);
			result.put(DATA, o);
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * A type is included when its value and the mask share any bit, so one mask can select several
	 * types at once.
	 */
	private static void loadExtendInfo(int extendType, Map<String, Object> result, DynamicObject cfg) {
		for (ExtendType type : ExtendType.values()) {
			if ((type.getValue() & extendType) != 0) {
				result.put(type.name(), type.getDynamicObj(cfg));
			}
		}
	}

	/**
	 * Finds the rule id by number and maps the value by id; nothing is caught, so a missing rule
	 * surfaces as an IscBizException.
	 */
	public static Object innerFindMappingValue(String ruleNumber, String value) {
		Object id = getPKByNumber(ENTITY_ISC_VALUE_CONVER_RULE, ruleNumber);
		return MapDataUtil.findMappingValue((long) id, value);

	}

	// 调用扩展服务
	public static Map<String, Object> callExtendService(Map<String, Object> response) {
		Map<String, Object> result = new HashMap<>();
		DynamicObject execution = getExecution(response);
		Callback callback = DataCopyTask.getCallback(execution);
		assert callback != null;
		if (callback.getParam1() != null) {
			Map<String, Object> invokeReq = initInvokeReq(response, execution, callback);
			DynamicObject dataSource = getDBLink(execution, callback.getParam3());
			ConnectionWrapper connection = null;
			try {
				connection = ConnectionManager.getConnection(dataSource.getLong(DBLINK_ID));
				connection.getFactory().invokeCallbackHandler(connection, callback.getParam1(), invokeReq);
			} finally {
				ConnectorUtil.close(connection);
			}
		}

		result.put(SUCCESS_KEY, Boolean.TRUE);
		return result;
	}

	private static DynamicObject getExecution(Map<String, Object> response) {
		Object data = response.get(DATA);
		if (data == null) {
			throw new IscBizException(ResManager.loadKDString("response中的data参数不能为空", "DataCopyOpenApi_34",
					BOS_ISC_CORE, new Object[0]));
		}
		if (!(data instanceof DynamicObject)) {
			throw new IscBizException(ResManager.loadKDString("response中的data参数格式有误,应为执行结果DynamicObject",
					"DataCopyOpenApi_35", BOS_ISC_CORE, new Object[0]));
		}
		DynamicObject execution = (DynamicObject) data;
		if (!ENTITY_ISC_DATA_COPY_EXECUTION.equals(((Object) execution.getDataEntityType()).toString())) {
			throw new IscBizException(ResManager.loadKDString("response中的data参数的DynamicObject类型有误,应为" + ENTITY_ISC_DATA_COPY_EXECUTION,
					"DataCopyOpenApi_36", BOS_ISC_CORE, new Object[0]));
		}
		return execution;
	}

	/**
	 * Copies success and msg from the response and adds the trigger, execution and schema numbers
	 * under data; the schema is read through the data_copy_schama property as named.
	 */
	private static Map<String, Object> initInvokeReq(Map<String, Object> response, DynamicObject execution,
			Callback callback) {
		Map<String, Object> invokeReq = new HashMap<>();
		Map<String, Object> data = new HashMap<>();
		invokeReq.put(SUCCESS_KEY, response.get(SUCCESS_KEY));
		invokeReq.put("msg", response.get("msg"));
		invokeReq.put(DATA, data);

		data.put(TRIGGER_NUMBER, execution.getDynamicObject("data_copy_trigger").getString(NUMBER));
		data.put(EXECUTION_NUMBER, execution.getString(NUMBER));
		data.put("data_copy_number", execution.getDynamicObject("data_copy_schama").getString(NUMBER));
		handleParam2(execution, callback, data);
		return invokeReq;
	}

	/**
	 * A numeric param2 is treated as a bit mask, and every CallbackAppendType sharing a bit with
	 * it adds its info keyed by the enum's name. Any other param2 is passed through under the key
	 * param2.
	 */
	private static void handleParam2(DynamicObject execution, Callback callback, Map<String, Object> data) {
		String param2 = callback.getParam2();
		if (StringUtils.isNumeric(param2)) {
			int appendType = D.i(param2);
			for (CallbackAppendType type : CallbackAppendType.values()) {
				if ((type.getValue() & appendType) != 0) {
					data.put(type.name(), type.initAppendInfo(execution));
				}
			}
		} else {
			data.put("param2", param2);
		}
	}

	/**
	 * "$src" selects the schema's source; any other value, null included, selects the target. The
	 * chosen data source's config is returned for its dblink_id.
	 */
	private static DynamicObject getDBLink(DynamicObject execution, String connName) {
		long dataCopySchemaId = execution.getLong("data_copy_schama_id");

		if ("$src".equals(connName)) {
			DynamicObject dataCopySchema = DataCopySchema.get(dataCopySchemaId);
			return DataSource.get(dataCopySchema.getLong("data_source_id")).getConfig();
		} else {
			DynamicObject dataCopySchema = DataCopySchema.get(dataCopySchemaId);
			return DataSource.get(dataCopySchema.getLong("data_target_id")).getConfig();
		}
	}

	/**
	 * 同步执行数据交换方案
	 * 
	 * @param trigger_number
	 *            数据交换方案编码
	 * @param filter_params
	 *            运行参数
	 */
	public static Map<String, Object> syncExecute(String trigger_number, Map<String, Object> filter_params) {
		return syncExecuteX(trigger_number, filter_params, null, null);
	}

	/**
	 * Runs the trigger in the caller's thread with the filter parameters, optionally swapping in
	 * other data source and target numbers, and returns the processed count along with the
	 * execution's id, number and state.
	 */
	public static Map<String, Object> syncExecuteX(String trigger_number, Map<String, Object> filter_params,
			String realDataSourceNumber, String realDataTargetNumber) {
		Map<String, Object> result = new HashMap<>();
		try {
			DynamicObject trigger = getTrigger(trigger_number);
			DynamicObject execution = DataCopyTask.createSyncExecutionX(trigger, null, filter_params,
					realDataSourceNumber, realDataTargetNumber);
			int count = DataCopyTask.execute(execution, null, filter_params);
			getSynExeResult(trigger_number, result, execution, count);
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * The state is read from the execution object after execute returns, so it reflects the
	 * finished run as that object holds it.
	 */
	private static void getSynExeResult(String trigger_number, Map<String, Object> result, DynamicObject execution,
			int count) {
		result.put(TRIGGER_NUMBER, trigger_number);
		result.put(EXECUTION_ID, execution.get(ID));
		result.put(EXECUTION_NUMBER, execution.get(NUMBER));
		result.put(EXECUTION_STATE, execution.get(STATE));
		result.put(SUCCESS_KEY, Boolean.TRUE);
		result.put(TOTAL_COUNT, count);
	}

	/**
	 * Synchronous run whose input is the supplied data object rather than a filter; neither a
	 * reader nor filter params are passed to execute.
	 */
	public static Map<String, Object> syncExecuteByPushData(String trigger_number, Object data) {
		Map<String, Object> result = new HashMap<>();
		try {
			DynamicObject trigger = getTrigger(trigger_number);
			DynamicObject execution = DataCopyTask.createSyncExecution(trigger, data, null);
			int count = DataCopyTask.execute(execution, null, null);
			getSynExeResult(trigger_number, result, execution, count);
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * 根据方案编码获取连接信息
	 * 
	 * @param isSrc
	 *            true-获取源 false-获取目标
	 */
	public static DynamicObject getConnInfoByTriggerNumber(String trigger_number, boolean isSrc) {
		DynamicObject trigger = getTrigger(trigger_number);
		long dataCopyId = trigger.getLong("data_copy_id");
		DynamicObject dataCopySchema = DataCopySchema.get(dataCopyId);

		DynamicObject dataSource;
		if (isSrc) {
			dataSource = DataSource.get(dataCopySchema.getLong("data_source_id")).getConfig();
		} else {
			dataSource = DataSource.get(dataCopySchema.getLong("data_target_id")).getConfig();
		}
		return ConnectionConfig.getConfig(dataSource.getLong(DBLINK_ID));
	}

	/**
	 * 调用connection adapter方法
	 * 
	 * @param cn_number
	 *            连接器编码
	 */
	public static Object callService(String cn_number, String service, Map<String, Object> params, String proxy_user) {
		DynamicObject database_link = ConnectionConfig.getByNumber(cn_number);
		if (database_link == null) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("连接编码[%s]不存在", "DataCopyOpenApi_64", BOS_ISC_CORE, new Object[0]),
							cn_number));
		}
		try (ConnectionWrapper cn = ConnectionManager.getConnection(database_link.getLong("id"))) {
			return cn.getFactory().callService(cn, service, params, proxy_user);
		} catch (Exception e) {
			throw new IscBizException(e);
		}
	}

	/**
	 * 测试连接是否可用
	 * 
	 * @param number
	 *            连接对象编码
	 */
	public static Map<String, Object> testConnection(String number) {
		try {
			if (StringUtil.isEmpty(D.s(number))) {
				throw new KDBizException(ResManager.loadKDString("连接对象编码number不能为空",
						"DataCopyOpenApi_39", BOS_ISC_CORE, new Object[0]));
			}
			DynamicObject dbLink = getDatabaseLinkByNum(number);
			ConnectionManager.test(D.l(dbLink.get(ID)));
		} catch (Exception e) {
			return failResult(e);
		}
		return successResult(Boolean.TRUE);
	}

	/**
	 * This shape uses errorCode and data, unlike setError's msg, so callers of the connection
	 * methods read different keys.
	 */
	private static Map<String, Object> successResult(Object data) {
		Map<String, Object> result = new HashMap<>(16);
		result.put(SUCCESS_KEY, Boolean.TRUE);
		result.put("errorCode", "success");
		result.put(DATA, data);
		return result;
	}

	/**
	 * Failure text goes under "message", not the "msg" key setError uses.
	 */
	private static Map<String, Object> failResult(Throwable e) {
		Map<String, Object> result = new HashMap<>(16);
		result.put(SUCCESS_KEY, Boolean.FALSE);
		result.put("errorCode", "fail");
		result.put("message", StringUtil.toString(e));
		return result;
	}

	/**
	 * 远程部署连接信息
	 */
	public static Map<String, Object> deployConnection(Map<String, Object> request) {
		try {
			String number = D.s(request.get(NUMBER));
			Assert.hasText(number,
					ResManager.loadKDString("连接对象编码: number不能为空", "DataCopyOpenApi_40", BOS_ISC_CORE, new Object[0]));
			String ierpUrl = D.s(request.get("ierpUrl"));
			Assert.hasText(ierpUrl,
					ResManager.loadKDString("本系统URL: ierpUrl不能为空", "DataCopyOpenApi_41", BOS_ISC_CORE, new Object[0]));
			String pWord = D.s(request.get("password"));
			Assert.hasText(pWord,
					ResManager.loadKDString("管理员密码: password不能为空", "DataCopyOpenApi_42", BOS_ISC_CORE, new Object[0]));
			String permissionMode = D.s(request.get("permissionMode"));
			Assert.hasText(permissionMode,
					ResManager.loadKDString("业务授权模式: permissionMode不能为空", "DataCopyOpenApi_43", BOS_ISC_CORE,
							new Object[0]));
			PermissionMode mode = PermissionMode.getType(permissionMode);
			Assert.notNull(mode,
					ResManager.loadKDString("业务授权模式不存在", "DataCopyOpenApi_44", BOS_ISC_CORE, new Object[0]));
			DynamicObject dbLink = getDatabaseLinkByNum(number);
			ConnectionManager.pushResLicense(true);
			try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dbLink.get(ID)))) {
				if (cn.getFactory().supportsRemoteDeploy()) {
					cn.getFactory().deploy(cn, ierpUrl, pWord, mode);
				} else {
					throw new KDBizException(ResManager.loadKDString("不支持远程部署！", "DataCopyOpenApi_45",
							BOS_ISC_CORE, new Object[0]));
				}
			} finally {
				ConnectionManager.popResLicense();
			}
		} catch (Exception e) {
			return failResult(e);
		}
		return successResult(Boolean.TRUE);
	}

	/**
	 * 重做执行记录
	 */
	public static Map<String, Object> redoExecution(long id) {
		try {
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_DATA_COPY_EXECUTION);
			Assert.notNull(execution, ResManager.loadKDString("要重做的数据不存在", "DataCopyOpenApi_46",
					BOS_ISC_CORE, new Object[0]));
			Assert.isTrue(!isTriggerRunning(execution.getLong("data_copy_trigger_id")),
					ResManager.loadKDString("当前方案有任务正在运行，请稍后重试.", "DataCopyOpenApi_47", BOS_ISC_CORE,
							new Object[0]));
			execution.set(STATE, "C");
			execution.set(TOTAL_COUNT, -1);
			execution.set(SUCCESS_COUNT, -1);
			execution.set(FAILED_COUNT, -1);
			execution.set("execute_count", execution.getLong("execute_count") + 1);
			OperationServiceHelper.executeOperate("save", ENTITY_ISC_DATA_COPY_EXECUTION,
					new DynamicObject[] { execution }, OperateOption.create());
			DataCopyTask.start(execution, false);
		} catch (Exception e) {
			return failResult(e);
		}
		return successResult(Boolean.TRUE);
	}

	/**
	 * 取消执行记录，发送取消信号
	 */
	public static Map<String, Object> cancelExecution(long id) {
		try {
			SignalManager.sendCancelSignal(String.valueOf(id));
		} catch (Exception e) {
			return failResult(e);
		}
		return successResult(Boolean.TRUE);
	}

	/**
	 * 判断方案的任务是否正在执行
	 * 
	 * @param triggerId
	 *            方案
	 */
	private static boolean isTriggerRunning(long triggerId) {
		QFilter qFilter = new QFilter("data_copy_trigger_id", "=", triggerId).and(STATE, "in",
				new String[] { "C", "R" });

		DynamicObject[] executions = BusinessDataServiceHelper.load(ENTITY_ISC_DATA_COPY_EXECUTION, "state, source_data",
				new QFilter[] { qFilter });

		int count = 0;
		for (DynamicObject e : executions) {
			if (D.s(e.get("source_data")) == null) {
				// 只统计source_data为空的执行记录
				count++;
			}
		}

		return count > 0;
	}

	/**
	 * Throws a KDBizException when no connection config has this number; the public callers turn
	 * it into a failResult.
	 */
	private static DynamicObject getDatabaseLinkByNum(String dbLinkNumber) {
		DynamicObject dbLink = ConnectionConfig.getByNumber(dbLinkNumber);
		if (dbLink == null) {
			throw new KDBizException(ResManager.loadKDString("连接对象不存在", "DataCopyOpenApi_48",
					BOS_ISC_CORE, new Object[0]));
		}
		return dbLink;
	}

	/**
	 * 执行select sql语句
	 * 
	 * @param cn_number
	 *            连接编码
	 * @param sql
	 *            SQL语句
	 * @param values
	 *            参数
	 * @param types
	 *            参数类型
	 * @param limit
	 *            最大记录行数
	 * @return List<Map<String,Object>>
	 */
	public static Object executeQuerySQL(String cn_number, String sql, List<Object> values, List<Integer> types,
			long limit) {
		Assert.isTrue(limit > 0 && limit <= 1000, ResManager.loadKDString("查询行数必须大于0且不超过1000",
				"DataCopyOpenApi_49", BOS_ISC_CORE, new Object[0]));
		Assert.isTrue(sql != null && (sql.startsWith("select") || sql.startsWith("SELECT")),
				String.format(ResManager.loadKDString("不支持的SQL:%s", "DataCopyOpenApi_65", BOS_ISC_CORE,
						new Object[0]), sql));
		DynamicObject database = QueryServiceHelper.queryOne("isc_database_link", ID,
				new QFilter[] { new QFilter("number", "=", cn_number) });
		ObjectReader<DataRow> reader = null;
		try (ConnectionWrapper cn = ConnectionManager.getConnection(database.getLong(ID))) {
			reader = cn.executeQuery(sql, values == null ? Collections.emptyList() : values,
					types == null ? Collections.emptyList() : types);
			List<Map<String, Object>> list = new ArrayList<>();
			// The size check runs after each read, so with limit 3 a fourth row is read but
			// discarded before the loop ends.
			for (DataRow item = reader.read(); item != null && list.size() < limit; item = reader.read()) {
				list.add(item.toMap());
			}
			return (Object) list;
		} finally {
			DbUtil.close(reader);
		}
	}

	/**
	 * 同步元数据
	 */
	public static Object syncMetaData(String dsNumber, String metaType, String fullName) {
		Assert.isTrue(dsNumber != null && metaType != null && fullName != null,
				ResManager.loadKDString("存在调用参数为空，请检查!", "DataCopyOpenApi_51", BOS_ISC_CORE, new Object[0]));
		DynamicObject ds = DataSource.get(dsNumber).getConfig();
		Map<String, MetaType> metas;
		Object id = null;
		metas = new HashMap<>(2);
		metas.put(fullName, MetaType.valueOf(metaType));

		for (Map.Entry<String, MetaType> entry : metas.entrySet()) {
			id = MetaSchemaUtil.syncMetaBasic(ds, entry);
		}
		MetaSchemaUtil.syncMetaSchema(id);
		return id;
	}

	/**
	 * 数据交换方案异步执行
	 * 
	 * @param trigger_number
	 *            方案编码
	 * @param params
	 *            执行参数
	 * @param data
	 *            执行数据
	 * @param realDataSource
	 *            真实数据源
	 * @param realDataTarget
	 *            真实数据目标
	 */
	public static Map<String, Object> executeX(String trigger_number, Map<String, Object> params,
			List<Map<String, Object>> data, String realDataSource, String realDataTarget) {
		Map<String, Object> result = new HashMap<>();
		try {
			params = params == null ? new HashMap<String, Object>() : params;
			DynamicObject trigger = getTrigger(trigger_number);
			DynamicObject execution = DataCopyTask.create(trigger, params, null, null, data, InitType.API_ASYN,
					realDataSource, realDataTarget);
			DataCopyTask.start(execution);
			result.put(TRIGGER_NUMBER, trigger_number);
			result.put(EXECUTION_NUMBER, execution.getString(NUMBER));
			result.put(SUCCESS_KEY, Boolean.TRUE);
			result.put("msg", ResManager.loadKDString("提交任务成功！", "DataCopyOpenApi_1", BOS_ISC_CORE, new Object[0]));
		} catch (Throwable e) {
			setError(result, e);
		}
		return result;
	}

	/**
	 * Push with an already loaded schema; the result is the same list of response maps that the
	 * number-based overload returns.
	 */
	public static Object pushBySchema(DynamicObject schema, List<Map<String, Object>> list, boolean ignoreError) {
		DataCopyParam dataCopyParam = makeDcParamForPush(schema, ignoreError);
		return innerPushData(dataCopyParam, list, ignoreError);
	}
}
