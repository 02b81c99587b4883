/*
 * Writes the records in a flow variable to a target data source as one flow step, then hands the
 * saved primary keys or per-record actions back to the flow. invoke opens a connection for the
 * schema's group, and doAction turns the candidate keys into judge fields. It wraps a
 * DefaultDataCopyConsumer in a DataCopyOutput, writes each record and commits; on any Throwable it
 * rolls back and rethrows an IscBizException carrying the failing data. Batch mode needs batchSize
 * above one and connector support, and it decides both the result shape and which setter receives
 * it.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyConsumer;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class DataLoaderApplication implements Application {
	private final DynamicObject schema;
	private final String tarVar;
	private final List<String> actions;
	private final List<Map<String, Object>> candidateKeys;
	private final Object proxyUser;
	/**
	 * Getter A is the setter for the key list and may be null; B says whether the target variable
	 * takes a whole list, which setOutput uses.
	 */
	private final Pair<ExprSetter, Boolean> tarOutputIds;
	private final int batchSize;
	private final Pair<ExprSetter, Boolean> tarOutputResults;
	private final Map<String, Object> targetActionParams;

	/**
	 * Holds, under the key "", the field names of the first record; the consumer gets this same
	 * map, so it is refilled before each write run.
	 */
	private final Map<String, Set<String>> targetFields = new ConcurrentHashMap<String, Set<String>>();

	public DataLoaderApplication(DynamicObject schema, String tarVar, List<String> actions,
			Map<String, Object> targetActionParams, List<Map<String, Object>> candidateKeys, Object proxyUser,
			Pair<ExprSetter, Boolean> tarOutputIds, int batchSize, Pair<ExprSetter, Boolean> tarOutputResults) {
		this.schema = schema;
		this.tarVar = tarVar;
		this.actions = actions;
		this.targetActionParams = targetActionParams;
		this.candidateKeys = candidateKeys;
		this.proxyUser = proxyUser;
		this.tarOutputIds = tarOutputIds;
		// Clamped to at least 1, so 0 or a negative value becomes 1, which also turns batch mode
		// off.
		this.batchSize = initBatchSize(batchSize);
		this.tarOutputResults = tarOutputResults;
	}

	private int initBatchSize(int batchSize) {
		return Math.max(batchSize, 1);
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public String toString() {
		return "DataLoaderApplication: " + schema.getString("number");
	}

	@Override
	public void invoke(Execution e) {
		DataSource dataSource = DataSource.get(schema.getLong("group_id"));
		ConnectionWrapper cn = ConnectionManager.getConnection(dataSource.getDbLink());
		try {
			doAction(e, cn);
		} finally {
			// Closed in finally so the connection is released even when writing throws.
			cn.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void doAction(Execution e, ConnectionWrapper cn) {
		Map<String, List<String>> judgeFields = prepareJudgeFields();
		Object tarVar = e.get(this.tarVar);
		// A null variable writes nothing and updates neither counter.
		if (tarVar != null) {
			List<Map<String, Object>> tarList = CollectionUtils.toList(tarVar);
			IscRuntimeInfo iscRuntimeInfo = IscRuntimeInfo.get();
			List<Object> results = new ArrayList<>(tarList.size());
			DataCopyOutput output = initDataLoadOutput(e, cn, judgeFields, tarList);
			boolean isBatch = supportsBizBatchAction(cn, batchSize);
			Map<String, Object> data = new HashMap<String, Object>();
			try {
				for (Map<String, Object> tar : tarList) {
					SignalManager.checkCancelSignal();
					// Tracks the current record so a non-batch failure can attach it; if commit
					// fails, it still holds the last record (or the empty map for an empty list).
					data = tar;
					output.write(data);
				}
				// All writes are committed together before results are read; getOutput relies on
				// the $action entries present on the records after commit.
				output.commit();
				getOutput(tarList, results, isBatch);
				setOutput(e, results, isBatch);
			} catch (Throwable err) {
				// Rolls back first, then counts the failure; an existing IscBizException keeps its
				// type, and anything else is wrapped with its message and cause.
				output.rollback(err);
				iscRuntimeInfo.incDataCopyWriteFailedCount();
				if (err instanceof IscBizException) {
					((IscBizException) err).setData(isBatch ? getFailedList(tarList) : Json.toString(data));
					throw (IscBizException) err;
				} else {
					IscBizException err2 = new IscBizException(err.getMessage(), err);
					err2.setData(isBatch ? getFailedList(tarList) : Json.toString(data));
					throw err2;
				}
			} finally {
				output.dispose();
				// The total count grows on both success and failure, once per call rather than per
				// record.
				iscRuntimeInfo.incDataCopyWriteTotalCount();
			}
		}
	}

	/**
	 * 批量处理时，收集处理失败的数据
	 */
	private String getFailedList(List<Map<String, Object>> tarList) {
		List<Object> failedList = new ArrayList<Object>();
		for (Map<String, Object> tar : tarList) {
			// Only records whose $action equals SaveDataType.FAILED are collected; records never
			// reached carry no such marker.
			if (SaveDataType.FAILED.equals(tar.get("$action"))) {
				failedList.add(tar);
			}
		}
		return Json.toString(failedList);
	}

	/**
	 * 初始化目标输出逻辑
	 */
	private DataCopyOutput initDataLoadOutput(final Execution e, ConnectionWrapper cn,
			Map<String, List<String>> judgeFields, List<Map<String, Object>> tarList) {
		initTargetFields(tarList);

		// 将目标对象上操作参数取值，用于传递到外部操作插件
		Map<String, Object> target_operation_params = initTargetOperationParams(e);

		// BreakOnError stops at the first failing record, and saveTargetErrorLog does nothing, so
		// errors reach the caller only through the exception. The proxy user is resolved per
		// record.
		DataCopyConsumer consumer = new DefaultDataCopyConsumer(schema, cn, judgeFields, actions,
				target_operation_params, null, targetFields, batchSize, DefaultDataCopyConsumer.Mode.BreakOnError,
				null, null, null, null, new Counter()) {

			@Override
			public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {
				// 此处不记录错误日志
			}

			@Override
			public String getProxyUser(Map<String, Object> data) {
				return getRealProxyUser(e, data);
			}
		};

		DataCopyOutput output = new DataCopyOutput(consumer);
		return output;
	}

	/**
	 * 将目标对象上操作参数取值，用于传递到外部操作插件
	 */
	private Map<String, Object> initTargetOperationParams(final Execution e) {
		// Each parameter value is evaluated against the execution at call time, so it reflects the
		// current flow variables.
		Map<String, Object> target_operation_params = new HashMap<String, Object>(targetActionParams.size());

		for (Map.Entry<String, Object> entry : targetActionParams.entrySet()) {
			target_operation_params.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
		}
		return target_operation_params;
	}

	private boolean supportsBizBatchAction(ConnectionWrapper cn, int batchSize) {
		// batchSize is already at least 1, so a value of 1 always means record-by-record saving.
		if (batchSize <= 1)
			return false;

		return cn.getFactory().supportsBizBatchAction(cn);
	}

	private void initTargetFields(List<Map<String, Object>> tarList) {
		// Only the first record's keys are used, so a field present only in later records is
		// absent from the set. An empty list leaves the previous entry in place.
		if (tarList.size() > 0) {
			Map<String, Object> tar = tarList.get(0);
			Set<String> tarFields = new LinkedHashSet<String>(tar.keySet());
			targetFields.put("", tarFields);
		}
	}

	/**
	 * 获取执行后的结果信息
	 */
	private void getOutput(List<Map<String, Object>> tarList, List<Object> results, boolean isBatch) {
		// Records without $action are skipped. In batch mode each entry is a map like {id: 7,
		// $action: act}; otherwise it is just the key value 7.
		for (Map<String, Object> tar : tarList) {
			Object act = tar.get("$action");
			if (act != null) {
				if (isBatch) {
					Map<String, Object> result = new HashMap<String, Object>(2);
					result.put(getPrimaryKey(schema), tar.get(getPrimaryKey(schema)));
					result.put("$action", act);
					results.add(result);
				} else {
					results.add(tar.get(getPrimaryKey(schema)));
				}
			}
		}
	}

	private String getRealProxyUser(Execution e, Map<String, Object> tarData) {
		if (proxyUser == null) {
			return null;
		}
		if (proxyUser instanceof String) {
			String s = (String) proxyUser;
			// batchSize is always at least 1 here, so any "#{...}" string is treated as a
			// per-record reference. For example, "#{a.b}" evaluates "a.b" against the record,
			// while any other string is used as the user as is.
			if (s.startsWith("#{") && s.endsWith("}") && batchSize > 0) {
				// 是用引用的方式，对每一行拆分出userId
				return getUserByExpr(tarData, s);
			} else {
				return s;
			}
		} else if (proxyUser instanceof ExprGetter) {
			return getUserByFlowVar(e);
		} else {
			return D.s(proxyUser);
		}
	}

	private String getUserByExpr(Map<String, Object> tarData, String s) {
		PropertyEvaluator propertyEvaluator = new PropertyEvaluator(s.substring(2, s.length() - 1));

		// Evaluated only against the current record, with no flow context.
		Object proxy_user = propertyEvaluator.eval(null, tarData, null);
		// 取值结果为数组时，第一个元素就是编号
		if (proxy_user instanceof Object[]) {
			return D.s(((Object[]) proxy_user)[0]);
		} else {
			return D.s(proxy_user);
		}
	}

	private String getUserByFlowVar(Execution e) {
		Object o = ((ExprGetter) proxyUser).get(e);
		// A proxy user must be a single value; lists and maps are rejected with a message showing
		// the value.
		if (o instanceof List || o instanceof Map) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("代理用户变量赋值不支持多值或基础资料：%s", "DataLoaderApplication_2",
							"isc-iscb-platform-core", new Object[0]), o));
		}
		return D.s(o);
	}

	private Map<String, List<String>> prepareJudgeFields() {
		Map<String, List<String>> judgeFields = new HashMap<String, List<String>>();
		for (Map<String, Object> candidateKey : candidateKeys) {
			String judgeField = D.s(candidateKey.get("candidate_key"));
			// The last dot splits entry from field: "entry.qty" gives key "entry" and field "qty",
			// "a.b.c" gives "a.b" and "c", and "number" goes under "$".
			int index = judgeField.lastIndexOf('.');
			if (index < 0) {
				innerGetJudgeFields(judgeFields, "$", judgeField);
			} else {
				String entryKey = judgeField.substring(0, index);
				innerGetJudgeFields(judgeFields, entryKey, judgeField.substring(index + 1));
			}
		}
		return judgeFields;
	}

	/**
	 * Appends to the list for the key, creating it on first use; repeated candidate keys add
	 * duplicate fields.
	 */
	private static void innerGetJudgeFields(Map<String, List<String>> judgeFields, String key, String field) {
		List<String> fields = judgeFields.get(key);
		if (fields == null) {
			fields = new ArrayList<String>();
			fields.add(field);
			judgeFields.put(key, fields);
		} else {
			fields.add(field);
		}
	}

	private void setOutput(Execution e, List<Object> resultIds, boolean isBatch) {
		if (isBatch) {
			ExprSetter outputResults = tarOutputResults.getA();
			if (outputResults != null) {
				outputResults.set(e, resultIds);
			}
		} else {
			ExprSetter outputIds = tarOutputIds.getA();
			if (outputIds != null) {
				// For a non-list target, [7] sets 7, [] sets null, and two or more keys throw
				// IllegalArgumentException.
				if (tarOutputIds.getB()) {
					outputIds.set(e, resultIds);
				} else if (resultIds.size() == 1) {
					outputIds.set(e, resultIds.get(0));
				} else {
					if (resultIds.size() == 0)
						outputIds.set(e, null);
					else
						throw new IllegalArgumentException(
								ResManager.loadKDString("结果集变量不是数组，无法接收ID列表!", "DataLoaderApplication_1", "isc-iscb-platform-core", new Object[0]));
				}
			}
		}
	}

	/**
	 * Returns the name flagged as primary key, tolerating the same name flagged twice; it returns
	 * null if none is flagged or two different names are.
	 */
	private String getPrimaryKey(DynamicObject meta) {
		String pk = null;
		for (DynamicObject item : meta.getDynamicObjectCollection("prop_entryentity")) {
			if (item.getBoolean("is_primary_key")) {
				String field = D.s(item.get("prop_name"));
				if (pk != null && !field.equals(pk)) {
					return null;
				}
				pk = field;
			}
		}
		return pk;
	}
}
