/*
 * Static facade that maps each remote operation to one named command sent through
 * RemoteContext.invoke. call builds the ordered parameter map, and small converters (map, list,
 * str, bool, json) shape the loosely typed JSON result. toResponse and toResponses turn save
 * results into Response objects. Query results stream through RemoteReader, while JDBC and
 * attachment access go to dedicated classes built from the same context.
 */
package kd.isc.iscb.util.connector.client;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

/**
 * 通过远程连接器访问远程系统：每个方法对应一个远程命令（命令名为方法名首字母大写，如 GetTable），
 * 参数以键值发送，结果按 JSON 解析后转换为本地对象。
 */
public final class RemoteSystem {

	private RemoteSystem() {
	}

	/**
	 * keyValues alternate key and value, and each key must be a String or the cast fails. A
	 * trailing unpaired element is ignored because the loop needs i + 1 < length, so ("id", "a1",
	 * "x") sends only command and id. A later duplicate key overwrites the earlier one, including
	 * command.
	 */
	static Object call(RemoteContext ctx, String command, Object... keyValues) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("command", command);
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return ctx.invoke(params);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object v) {
		// A null result becomes an empty mutable map so callers can iterate it without checks. A
		// non-map value fails the cast here with ClassCastException.
		if (v == null) {
			return new HashMap<String, Object>(0);
		}
		return (Map<String, Object>) v;
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> list(Object v) {
		// null becomes an empty list, lists are returned as they are, and other collections are
		// copied into an ArrayList. Any other value fails the Collection cast.
		if (v == null) {
			return new ArrayList<T>(0);
		}
		if (v instanceof List) {
			return (List<T>) v;
		}
		return new ArrayList<T>((Collection<T>) v);
	}

	private static String str(Object v) {
		return v == null ? null : v.toString();
	}

	private static boolean bool(Object v) {
		// Accepts Boolean true or any value whose text is "true" in any case; null and all other
		// text count as false.
		return Boolean.TRUE.equals(v) || v != null && "true".equalsIgnoreCase(v.toString());
	}

	// ---------------------------------------------------------------- 连接与元数据

	/**
	 * 远程数据库连接：SQL 以命令 ExecuteQuery/ExecuteUpdate/ExecuteBatch 在远程执行（每条语句自动提交）
	 */
	public static Connection getConnection(RemoteContext ctx) {
		return RemoteConnection.create(ctx);
	}

	public static void test(RemoteContext ctx) {
		call(ctx, "Test");
	}

	public static String netSpeedTest(RemoteContext ctx) {
		// The timing covers the whole round trip inside invoke, including encoding the request and
		// parsing the reply. Example: result "10MB" after 250 ms gives "10MB (250ms)", and a null
		// result gives "250ms".
		long start = System.currentTimeMillis();
		Object result = call(ctx, "NetSpeedTest");
		long cost = System.currentTimeMillis() - start;
		return result == null ? cost + "ms" : result + " (" + cost + "ms)";
	}

	public static void callbackTest(RemoteContext ctx) {
		call(ctx, "CallbackTest");
	}

	public static String getDbType(RemoteContext ctx) {
		// str passes null through, so the remote must return a value here or toLowerCase throws
		// NullPointerException.
		return str(call(ctx, "GetDbType")).toLowerCase();
	}

	public static String topSQL(RemoteContext ctx, String sql, int topN) {
		// topN is sent as a number. The remote side rewrites the SQL, and this method only returns
		// that text.
		return str(call(ctx, "TopSQL", "sql", sql, "top", topN));
	}

	public static boolean isEventEnabled(RemoteContext ctx) {
		return bool(call(ctx, "IsEventEnabled"));
	}

	public static List<String> getTables(RemoteContext ctx) {
		return list(call(ctx, "GetTables"));
	}

	public static Map<String, MetaType> getMetaList(RemoteContext ctx) {
		Map<String, Object> result = map(call(ctx, "GetMetaList"));
		// A capacity of twice the entry count stays under the default load factor, so the map does
		// not resize while it fills. Each value must name a MetaType constant, or valueOf throws
		// IllegalArgumentException.
		Map<String, MetaType> metas = new HashMap<String, MetaType>(result.size() * 2);
		for (Map.Entry<String, Object> e : result.entrySet()) {
			metas.put(e.getKey(), MetaType.valueOf(str(e.getValue())));
		}
		return metas;
	}

	/**
	 * 表结构：远程返回 {fields: [列定义], pks: [主键列名], quot: 引号字符}
	 */
	public static Table getTable(RemoteContext ctx, String tableName) {
		Map<String, Object> result = map(call(ctx, "GetTable", "table_name", tableName));
		String quot = str(result.get("quot"));
		List<Map<String, Object>> fields = list(result.get("fields"));
		List<String> pks = list(result.get("pks"));
		// A missing or empty quot falls back to the double quote, and only the first character of
		// a longer string is used.
		return new Table(tableName, quot == null || quot.isEmpty() ? '"' : quot.charAt(0), fields, pks);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Index> getIndexInfo(RemoteContext ctx, String tableName) {
		Map<String, Object> result = map(call(ctx, "GetIndexInfo", "table_name", tableName));
		Map<String, Index> indexes = new HashMap<String, Index>(result.size() * 2);
		for (Map.Entry<String, Object> e : result.entrySet()) {
			// The reply is keyed by index name, and each value must be a map that describes one
			// index.
			indexes.put(e.getKey(), new Index((Map<String, Object>) e.getValue()));
		}
		return indexes;
	}

	public static Map<String, Object> getTableInfo(RemoteContext ctx, String tableName) {
		return map(call(ctx, "GetTableInfo", "table_name", tableName));
	}

	public static List<Map<String, Object>> getEntityInfo(RemoteContext ctx, String name) {
		return list(call(ctx, "GetEntityInfo", "name", name));
	}

	public static Map<String, Object> getEnumInfo(RemoteContext ctx, String name) {
		return map(call(ctx, "GetEnumInfo", "name", name));
	}

	public static Map<String, Object> getServiceInfo(RemoteContext ctx, String serviceName) {
		return map(call(ctx, "GetServiceInfo", "service_name", serviceName));
	}

	public static List<Map<String, Object>> getServiceInfoX(RemoteContext ctx, String serviceName) {
		return list(call(ctx, "GetServiceInfoX", "service_name", serviceName));
	}

	/**
	 * 按候选键把行分为已存在（for_update）和不存在（for_insert）两类：远程返回已存在的行号
	 */
	public static void classify(RemoteContext ctx, Table table, List<Column> judgeFields, List<Map<String, Object>> rows,
			List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		// Only the judge column names are sent, and each row is cut down to those columns, which
		// keeps the request small.
		List<String> keys = new ArrayList<String>(judgeFields.size());
		for (Column c : judgeFields) {
			keys.add(c.getName());
		}
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(rows.size());
		for (Map<String, Object> row : rows) {
			Map<String, Object> item = new HashMap<String, Object>(keys.size() * 2);
			for (String key : keys) {
				item.put(key, row.get(key));
			}
			data.add(item);
		}
		// data keeps the order of rows, so a position returned by the remote refers to the same
		// element of rows.
		List<Object> existing = list(call(ctx, "Classify", "table_name", table.getName(), "judge_fields", keys, "rows",
				data));
		// Each returned position must be zero-based and lie within 0..rows.size()-1. A duplicate
		// position only sets the flag again.
		boolean[] exists = new boolean[rows.size()];
		for (Object index : existing) {
			exists[((Number) index).intValue()] = true;
		}
		// Example: three rows with existing [1] put row 1 into for_update and rows 0 and 2 into
		// for_insert, and both lists keep the input order.
		for (int i = 0; i < rows.size(); i++) {
			(exists[i] ? for_update : for_insert).add(rows.get(i));
		}
	}

	// ---------------------------------------------------------------- 数据读写

	/**
	 * 查询实体数据：远程返回 {id, total_count}，之后以 GetResult 分批取行，关闭时 RemoveResult
	 */
	public static ObjectReader<Map<String, Object>> retrieveData(RemoteContext ctx, String entity,
			Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		Map<String, Object> result = map(call(ctx, "RetrieveData", "entity", entity, "requires", requires, "filter",
				filter, "order_by", orderBy));
		// The reader keeps the context and id so that its later GetResult and RemoveResult calls
		// reach the same remote result. A caller that stops before the end must close it to
		// release that result.
		return new RemoteReader(ctx, str(result.get("id")), result.get("total_count"));
	}

	public static Response doBizAction(RemoteContext ctx, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, String proxyUser) {
		return toResponse(call(ctx, "DoBizAction", "entity", entity, "data", data, "judge_fields", judgeFields,
				"actions", actions, "proxy_user", proxyUser));
	}

	public static Response doBizActionWithParams(RemoteContext ctx, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams,
			String proxyUser) {
		return toResponse(call(ctx, "DoBizActionWithParams", "entity", entity, "data", data, "judge_fields",
				judgeFields, "actions", actions, "action_params", targetActionParams, "proxy_user", proxyUser));
	}

	public static List<Response> doBatchBizAction(RemoteContext ctx, String entity, List<Map<String, Object>> batch,
			String pk, Map<String, List<String>> judgeFields, String action, String proxyUser) {
		// The reply is expected to be a list with one result map per processed item, and each map
		// is converted by toResponse.
		return toResponses(call(ctx, "DoBatchBizAction", "entity", entity, "batch", batch, "pk", pk, "judge_fields",
				judgeFields, "action", action, "proxy_user", proxyUser));
	}

	public static List<Response> doBatchBizActionWithParams(RemoteContext ctx, String entity,
			List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action,
			Map<String, Object> targetActionParams, String proxyUser) {
		return toResponses(call(ctx, "DoBatchBizActionWithParams", "entity", entity, "batch", batch, "pk", pk,
				"judge_fields", judgeFields, "action", action, "action_params", targetActionParams, "proxy_user",
				proxyUser));
	}

	/**
	 * 按表保存：分录表以 {分录标识: {table: 表名, master: 关联主表的列}} 发送
	 */
	public static Response doDataAction(RemoteContext ctx, Map<String, Object> data, String mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		// For each entry table, only its table name and master column are sent, keyed by the same
		// entry identifier. A null entryTables sends an empty map.
		Map<String, Object> entries = new HashMap<String, Object>();
		if (entryTables != null) {
			for (Map.Entry<String, Pair<Table, String>> e : entryTables.entrySet()) {
				Map<String, Object> item = new HashMap<String, Object>(4);
				item.put("table", e.getValue().getA().getName());
				item.put("master", e.getValue().getB());
				entries.put(e.getKey(), item);
			}
		}
		return toResponse(call(ctx, "DoDataAction", "data", data, "main_table", mainTable, "entry_tables", entries,
				"judge_fields", judgeFields, "actions", actions));
	}

	public static Response callDataHandler(RemoteContext ctx, String handler, Map<String, Object> data,
			Map<String, List<String>> judgeFields, String proxyUser) {
		return toResponse(call(ctx, "CallDataHandler", "handler", handler, "data", data, "judge_fields", judgeFields,
				"proxy_user", proxyUser));
	}

	public static void invokeCallbackHandler(RemoteContext ctx, String handler, Map<String, Object> response) {
		call(ctx, "InvokeCallbackHandler", "handler", handler, "response", response);
	}

	public static void raiseEvent(RemoteContext ctx, String handler, Map<String, Object> data) {
		call(ctx, "RaiseEvent", "handler", handler, "data", data);
	}

	public static Object callService(RemoteContext ctx, String service, Map<String, Object> params, String proxyUser) {
		// The raw result is returned unconverted, so its shape depends entirely on the remote
		// service.
		return call(ctx, "CallService", "service", service, "params", params, "proxy_user", proxyUser);
	}

	public static List<String> invokeBotp(RemoteContext ctx, String botpNumber, List<String> idList, String proxyUser,
			Map<String, Object> extendInfo) {
		// The reply is cast element by element only when used, so non-string ids surface later as
		// ClassCastException.
		return list(call(ctx, "InvokeBotp", "botp_number", botpNumber, "ids", idList, "proxy_user", proxyUser,
				"extend_info", extendInfo));
	}

	public static List<Map<String, Object>> initiateWorkflow(RemoteContext ctx, String entity, String operation,
			List<String> idList, String proxyUser, Map<String, Object> extendInfo) {
		return list(call(ctx, "InitiateWorkflow", "entity", entity, "operation", operation, "ids", idList,
				"proxy_user", proxyUser, "extend_info", extendInfo));
	}

	public static List<Map<String, Object>> queryWorkflowState(RemoteContext ctx, String entity, String operation,
			List<String> idList) {
		return list(call(ctx, "QueryWorkflowState", "entity", entity, "operation", operation, "ids", idList));
	}

	public static List<Map<String, Object>> getWorkflowState(RemoteContext ctx, List<String> workflowInstanceIds) {
		return list(call(ctx, "GetWorkflowState", "ids", workflowInstanceIds));
	}

	// ---------------------------------------------------------------- 事件

	public static void attachEvents(RemoteContext ctx, String iscHub, EventBindingUtil.TriggerType type,
			long triggerId, String entity, String[] events, Map<String, Object> requires) {
		// The trigger type is sent by its enum name, and the events array is wrapped as a list so
		// it is encoded as a JSON array.
		call(ctx, "AttachEvents", "isc_hub", iscHub, "trigger_type", type.name(), "trigger_id", triggerId, "entity",
				entity, "events", Arrays.asList(events), "requires", requires);
	}

	public static void detachEvents(RemoteContext ctx, String iscHub, EventBindingUtil.TriggerType type,
			long triggerId, String entity) {
		call(ctx, "DetachEvents", "isc_hub", iscHub, "trigger_type", type.name(), "trigger_id", triggerId, "entity",
				entity);
	}

	public static void rePushEventData(RemoteContext ctx, List<Object> ids) {
		call(ctx, "RePushEventData", "ids", ids);
	}

	public static int removeLogs(RemoteContext ctx, Map<String, Object> params) {
		Object n = call(ctx, "RemoveLogs", "params", params);
		// Accepts a numeric or textual count. A null or non-numeric text makes parseInt throw
		// NumberFormatException.
		return n instanceof Number ? ((Number) n).intValue() : Integer.parseInt(str(n));
	}

	// ---------------------------------------------------------------- 部署与环境

	public static void undeploy(RemoteContext ctx, String iscHub, String data) {
		call(ctx, "Undeploy", "isc_hub", iscHub, "data", data);
	}

	/** 返回各项检查结果的 JSON（名称 -> InitResult） */
	public static String checkInitState(RemoteContext ctx, String encryptData) {
		return json(call(ctx, "CheckInitState", "data", encryptData));
	}

	public static String checkInitState(RemoteContext ctx, String encryptData, String appId) {
		return json(call(ctx, "CheckInitState", "data", encryptData, "appId", appId));
	}

	/** 返回各项初始化结果的 JSON（名称 -> InitResult） */
	public static String initEnv(RemoteContext ctx, String encryptData) {
		return json(call(ctx, "InitEnv", "data", encryptData));
	}

	public static String initEnv(RemoteContext ctx, String encryptData, String appId) {
		return json(call(ctx, "InitEnv", "data", encryptData, "appId", appId));
	}

	private static String json(Object v) {
		// A String is returned unchanged, so text the remote already encoded as JSON is not
		// encoded twice. Any other value is serialized with Json.toString.
		return v instanceof String ? (String) v : kd.isc.iscb.util.misc.Json.toString(v);
	}

	// ---------------------------------------------------------------- 附件

	public static AbstractInputStream getAttachmentReader(RemoteContext ctx, Map<String, Object> fileInfo) {
		// No command is sent here; the stream issues its own calls on the given context.
		return new RemoteAttachmentInputStream(ctx, fileInfo);
	}

	public static AbstractOutputStream getAttachmentWriter(RemoteContext ctx, Map<String, Object> fileInfo,
			int blockSize) {
		// blockSize is passed to the writer unchanged.
		return new RemoteAttachmentOutputStream(ctx, fileInfo, blockSize);
	}

	public static boolean isAttachmentChanged(RemoteContext ctx, Map<String, Object> fileInfo, String md5Code) {
		return bool(call(ctx, "IsAttachmentChanged", "file_info", fileInfo, "md5", md5Code));
	}

	public static List<Map<String, Object>> retrieveAttachList(RemoteContext ctx, Map<String, Object> invokeParam) {
		return list(call(ctx, "RetrieveAttachList", "params", invokeParam));
	}

	// ---------------------------------------------------------------- 结果转换

	@SuppressWarnings("unchecked")
	static Response toResponse(Object v) {
		// A reply counts as failed when it has an error_message or its type is FAILED, and then
		// only the id and message are kept. For example, {id: 5, type: FAILED} gives a failed
		// Response with a null message. Otherwise type must name a SaveDataType constant, a
		// missing type becomes UNKNOWN, and entry_mappings is cast without checks to a string map.
		Map<String, Object> m = map(v);
		String id = str(m.get("id"));
		String error = str(m.get("error_message"));
		Object type = m.get("type");
		if (error != null || "FAILED".equals(str(type))) {
			return new Response(id, error);
		}
		return new Response(id, type == null ? SaveDataType.UNKNOWN : SaveDataType.valueOf(str(type)),
				(Map<String, String>) m.get("entry_mappings"));
	}

	private static List<Response> toResponses(Object v) {
		List<Object> items = list(v);
		// An empty or null reply returns the immutable empty list, so callers must not add to it.
		if (items.isEmpty()) {
			return Collections.emptyList();
		}
		List<Response> list = new ArrayList<Response>(items.size());
		for (Object item : items) {
			list.add(toResponse(item));
		}
		return list;
	}
}
