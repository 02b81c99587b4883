/*
 * Supplies source records to a data copy run, one map per read() call, from pushed data, a table
 * or view SQL query, an entity query, a query service or a retrieval script. A lazily built reader
 * is shared by all calls: prepare() (or prepareQueryIdReader() for a primary-key-only stream)
 * builds it once, and read() then pulls, converts, decorates and traps each record for the
 * debugger. Read time and byte sizes go to the param's counter, and the total count is pushed to
 * the counter whenever a reader is built. dispose() closes the reader.
 */
package kd.isc.iscb.platform.core.dc.e;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.consume.ConsumeUtil;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.NullObjectReader;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class DataCopyInput {

	private static final String SORT_MODE = "sort_mode";
	private static final String SORT_FIELD = "sort_field";
	private static final String FULL_NAME = "full_name";
	private static final String NUMBER = "number";

	private DataCopyProvider param;
	/**
	 * Null until prepare() or prepareQueryIdReader() builds it, unless a reader is passed to the
	 * constructor; guarded by synchronized methods.
	 */
	private ObjectReader<? extends Map<String, Object>> reader;
	/**
	 * Negative (-1) means no reader has been built; the query paths overwrite it with the
	 * collection size, reader total or SQL count.
	 */
	private int totalCount;

	private IscRuntimeInfo info = IscRuntimeInfo.get();
	/**
	 * True for every source except pushed data; read() only bumps the runtime read and failure
	 * counters when it is set.
	 */
	private volatile boolean needsRPC = false;

	/**
	 * Counts innerRead calls so reading stops after param.getMaxCount() records.
	 */
	private int count = 0;

	public DataCopyInput(DataCopyProvider param) {
		this(param, null);
	}

	public DataCopyInput(DataCopyProvider param, ObjectReader<? extends Map<String, Object>> reader) {
		this.param = param;
		this.reader = reader;
		// With a reader supplied, isNotReady() is false from the start, so prepare() never
		// replaces it.
		this.totalCount = reader == null ? -1 : reader.getTotalCount();

		param.getCounter().setTotalCount(totalCount);
	}

	public int getTotalCount() {
		return totalCount;
	}

	public ObjectReader<? extends Map<String, Object>> getReader() {
		return reader;
	}

	/**
	 * Registers the "source_data_read" debug point that read() traps after each record is
	 * decorated.
	 */
	public static void registerLine2(DataCopyParam param) {
		DataCopyDebugger.registerLine(param, "source_data_read", ResManager.loadKDString("来源数据读取完成",
				"DataCopyInput_15", "isc-iscb-platform-core", new Object[0]));
	}

	/**
	 * Returns null when the reader is exhausted or the max count is reached. Exceptions from
	 * prepare() are thrown before the try, so they do not touch the runtime counters; read
	 * failures raise both the failed and the total counter.
	 */
	public Map<String, Object> read() {
		prepare();
		try {
			Map<String, Object> data = innerRead();
			if (data != null) {
				// A DataRow is turned into a plain map before decoration, so decorators and the
				// debugger only see maps.
				data = dataRow2Map(data);

				decorate(data);
				DataCopyDebugger.trap(param, "source_data_read", data, null);
			}
			return data;
		} catch (Throwable e) {
			if (needsRPC) {
				info.incDataCopyReadFailedCount();
			}
			throw e;
		} finally {
			if (needsRPC) {
				info.incDataCopyReadTotalCount();
			}
		}
	}

	private Map<String, Object> dataRow2Map(Map<String, Object> data) {
		if (data instanceof DataRow) {
			data = ((DataRow) data).toMap();
		}
		return data;
	}

	/**
	 * Time spent and the decorated record's byte size are added to the counter even if the
	 * decorator throws, on top of the size already counted in innerRead.
	 */
	public void decorate(Map<String, Object> data) {
		SourceDataDecorator decorator = param.getSourceDataDecorator();
		if (decorator == null) {
			return;
		}

		long beforeReadTick = System.currentTimeMillis();
		try {
			decorator.decorate(data, param);
		} finally {
			param.getCounter().incReadTime(System.currentTimeMillis() - beforeReadTick);
			param.getCounter().incReadBytes(calcSize(data));
		}
	}

	/**
	 * Count is incremented before the check: with a max count of 3, calls 1 to 3 read and call 4
	 * and later return null without touching the reader.
	 */
	private synchronized Map<String, Object> innerRead() {
		if (++count > param.getMaxCount()) {
			return null;
		}
		long beforeReadTick = System.currentTimeMillis();
		// If reader.read() throws, the finally block measures this empty map instead of a record.
		Map<String, Object> data = new HashMap<String, Object>();
		try {
			data = reader.read();
			return data;
		} finally {
			param.getCounter().incReadTime(System.currentTimeMillis() - beforeReadTick);
			param.getCounter().incReadBytes(calcSize(data));
		}
	}

	/**
	 * Size is the UTF-8 byte length of the record's fastjson serialization, so it measures JSON
	 * text rather than memory.
	 */
	private int calcSize(Map<String, Object> data) {
		return JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * Builds the reader at most once; the "source_data_query" trap runs before the query so a
	 * debugger can stop ahead of it.
	 */
	public synchronized void prepare() {
		if (isNotReady()) {
			DataCopyDebugger.trap(param, "source_data_query", null, null);
			long beforeReadTick = System.currentTimeMillis();
			try {
				createReader();
			} finally {
				param.getCounter().incReadTime(System.currentTimeMillis() - beforeReadTick);
			}
		}
	}

	/**
	 * Uses the same "source_data_query" id that prepare() traps; when a retrieval script exists
	 * its program is attached so the script can be stepped inline.
	 */
	public static void registerLine(DataCopyParam param) {
		if (param.getSrcDataRetrieveScript() == null) {
			DataCopyDebugger.registerLine(param, "source_data_query", getDebugText(param));
		} else {
			DataCopyDebugger.registerLine(param, "source_data_query", getDebugText(param),
					new InlineScriptDebuggerAction(param.getSrcDataRetrieveScript().getProgram()));
		}
	}

	public synchronized boolean isNotReady() {
		return reader == null && totalCount < 0;
	}

	/**
	 * Branch order matters: pushed data wins over any configured source type, and table and view
	 * share the JDBC path, which tells them apart later in prepareQuerySQL. The final
	 * setTotalCount replaces the -1 the constructor reported.
	 */
	private void createReader() {
		Object data = param.getPushedData();
		needsRPC = true;
		if (data != null) {
			reader = pushedDataAsStream(data);
			needsRPC = false;
		} else if (param.sourceIsTable()) {
			reader = executeJdbcQuery();
		} else if (param.sourceIsView()) {
			reader = executeJdbcQuery();
		} else if (param.sourceIsEntity()) {
			reader = executeEntityQuery();
		} else if (param.sourceIsQuery()) {
			reader = executeApiQuery();
		} else if (param.sourceIsStruct()) {
			reader = executeScriptQuery();
		} else {
			throw new UnsupportedOperationException(
					String.format(ResManager.loadKDString("不支持的对象类型：%s", "DataCopyInput_10", "isc-iscb-platform-core",
							new Object[0]), D.s(param.getSourceSchema().get("type"))));
		}
		param.getCounter().setTotalCount(totalCount);

	}

	/**
	 * Mirrors the branch order of createReader so the debugger label matches the path that will
	 * run.
	 */
	private static String getDebugText(DataCopyParam param) {
		Object data = param.getPushedData();
		if (data != null) {
			return ResManager.loadKDString("推送的数据转输入流", "DataCopyInput_16", "isc-iscb-platform-core", new Object[0]);
		} else if (param.sourceIsTable()) {
			return ResManager.loadKDString("来源系统数据表/视图查询", "DataCopyInput_17", "isc-iscb-platform-core",
					new Object[0]);
		} else if (param.sourceIsView()) {
			return ResManager.loadKDString("来源系统SQL查询", "DataCopyInput_18", "isc-iscb-platform-core", new Object[0]);
		} else if (param.sourceIsEntity()) {
			return ResManager.loadKDString("来源系统实体查询", "DataCopyInput_19", "isc-iscb-platform-core", new Object[0]);
		} else if (param.sourceIsQuery()) {
			return ResManager.loadKDString("执行来源系统查询服务", "DataCopyInput_20", "isc-iscb-platform-core", new Object[0]);
		} else if (param.sourceIsStruct()) {
			return ResManager.loadKDString("执行来源数据查询脚本", "DataCopyInput_21", "isc-iscb-platform-core", new Object[0]);
		} else {
			return ResManager.loadKDString("来源数据准备", "DataCopyInput_22", "isc-iscb-platform-core", new Object[0]);
		}
	}

	/**
	 * Consumption is recorded in finally, so a failing script is still timed before its exception
	 * propagates.
	 */
	private ObjectReader<Map<String, Object>> executeScriptQuery() {
		if (param.getSrcDataRetrieveScript() != null) {
			Map<String, Object> ctx = initCtx();
			long start = System.currentTimeMillis();
			Object result;
			try {
				result = param.getSrcDataRetrieveScript().eval(ctx);
			} finally {
				// 来源数据查询脚本
				String title = ConsumeUtil.innerGetTitle(param.getSchema(), "src_retrieve_script",
						ResManager.loadKDString("【来源数据查询脚本】：", "DataCopyInput_1", "isc-iscb-platform-core", new Object[0]));
				IscConsumeInfo.recordOnce(start, param.getSchema(), title);
			}
			return wrapResult(result);
		}
		throw new IscBizException(
				ResManager.loadKDString("结构类型的源对象必须配置源数据查询脚本", "DataCopyInput_2", "isc-iscb-platform-core", new Object[0]));
	}

	/**
	 * Checks Collection before ObjectReader; a null result and any other type are both rejected
	 * with IllegalArgumentException, the latter naming the returned class.
	 */
	private ObjectReader<Map<String, Object>> wrapResult(Object result) {
		if (result instanceof Collection) {
			Collection list = (Collection) result;
			totalCount = list.size();
			return createFilterReader(new ListAsReader(list), param);
		}
		if (result instanceof ObjectReader) {
			ObjectReader reader = (ObjectReader) result;
			totalCount = reader.getTotalCount();
			return createFilterReader(reader, param);
		}
		if (result == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("来源数据查询脚本结果是空值（null）。",
					"DataCopyInput_3", "isc-iscb-platform-core", new Object[0]));
		}
		throw new IllegalArgumentException(
				String.format(ResManager.loadKDString("数据获取脚本结果类型应该是list,当前返回类型为:%s",
						"DataCopyInput_11", "isc-iscb-platform-core", new Object[0]), result.getClass().getName()));
	}

	/**
	 * Names the script can use: the filter params, the source connection as $src, a service
	 * invoker over it, and several helper functions; insertion order is kept.
	 */
	private Map<String, Object> initCtx() {
		Map<String, Object> ctx = new LinkedHashMap<String, Object>();
		ctx.put("params", param.getFilterParams());
		ConnectionWrapper cn = param.getSourceConnection();
		ctx.put("$src", cn);
		ctx.put("$service", new ServiceInvoker(cn, null));
		ctx.put("bizQuery", new BizQueryFunction());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());
		ctx.put("query_data_set", new QueryDataSet());

		return ctx;
	}

	/**
	 * Unlike wrapResult, an ObjectReader result is checked first, and a null result raises
	 * NullPointerException naming the service number from the source schema.
	 */
	private ObjectReader<Map<String, Object>> executeApiQuery() {
		ConnectionWrapper cn = param.getSourceConnection();
		DynamicObject meta = param.getSourceSchema();
		Map<String, Object> data = param.getFilterParams();
		Object result = ServiceUtil.callService(cn, meta, data, null);
		if (result instanceof ObjectReader) {
			ObjectReader reader = (ObjectReader) result;
			totalCount = reader.getTotalCount();
			return createFilterReader(reader, param);
		}
		if (result instanceof Collection) {
			Collection list = (Collection) result;
			totalCount = list.size();
			return createFilterReader(new ListAsReader(list), param);
		}
		if (result == null) {
			throw new NullPointerException(
					String.format(ResManager.loadKDString("服务（%s）的结果为空！", "DataCopyInput_12", "isc-iscb-platform-core",
							new Object[0]), meta.get(NUMBER)));
		}
		throw new IllegalArgumentException(result.getClass().getName());
	}

	/**
	 * Used by the pushed, script and API paths, which cannot push filters into a query; with no
	 * filter entries the reader is returned unwrapped.
	 */
	public static ObjectReader createFilterReader(ObjectReader reader, DataCopyProvider param) {
		// 添加筛选器
		List<Map<String, Object>> filter_entries = param.prepareFilter();
		if (filter_entries.size() > 0) {
			reader = new MarkedReader(reader, new Filter(filter_entries));
		}
		return reader;
	}

	@SuppressWarnings("unchecked")
	private ObjectReader<Map<String, Object>> pushedDataAsStream(Object data) {
		if (data instanceof Map) {
			if (param.supportsFileCopy()) {
				appendAttach((Map) data);
			}
			totalCount = 1;
			return createFilterReader(new ListAsReader(Collections.singletonList(data)), param);
		}
		if (data instanceof Collection) {
			Collection<Map<String, Object>> list = (Collection) data;
			if (param.supportsFileCopy()) {
				appendAttach(list);
			}
			totalCount = list.size();
			return createFilterReader(new ListAsReader(list), param);
		}
		throw new UnsupportedOperationException(
				String.format(ResManager.loadKDString("推送数据格式不符合要求！类型：%s", "DataCopyInput_13", "isc-iscb-platform-core",
						new Object[0]), data.getClass()));
	}

	private void appendAttach(Collection<Map<String, Object>> list) {
		for (Map<String, Object> data : list) {
			appendAttach(data);
		}
	}

	/**
	 * Attachments are fetched by record id and source entity full name only when $file_list is
	 * absent or an empty collection; any other existing value is left as it is.
	 */
	private void appendAttach(Map<String, Object> data) {
		Object fileList = data.get("$file_list");
		Map<String, Object> invokeParam = new HashMap<String, Object>();
		invokeParam.put("id", data.get("id"));
		invokeParam.put("entity", param.getSourceSchema().getString("full_name"));
		if (fileList == null) {
			retrieveAttachList(data, invokeParam);
		}
		if (fileList instanceof Collection) {
			Collection<?> list = (Collection<?>) fileList;
			if (list.size() == 0) {
				retrieveAttachList(data, invokeParam);
			}
		}
	}

	private void retrieveAttachList(Map<String, Object> data, Map<String, Object> invokeParam) {
		List<Map<String, Object>> mapList = param.getSourceConnection().getFactory()
				.retrieveAttachList(param.getSourceConnection(), invokeParam);
		// A null or empty result leaves the record unchanged, so an absent $file_list stays
		// absent.
		if (mapList != null && mapList.size() > 0) {
			data.put("$file_list", mapList);
		}
	}

	/**
	 * Puts the primary key (unless already present) and any configured timestamp field into the
	 * requires map before querying, so both always come back.
	 */
	private ObjectReader<? extends Map<String, Object>> executeEntityQuery() {
		String entity = param.getSourceSchema().getString(FULL_NAME);
		Map<String, Object> requires = param.getSourceRequires();
		String pk = param.getSourcePrimaryKey();

		if (pk != null && !requires.containsKey(pk)) {
			requires.put(pk, 1);
		}

		if (param.hasConfigSourceTsField()) {
			requires.put(param.getSourceTsField(), 1);
		}

		List<Map<String, Object>> filter = param.prepareFilter();
		// Ignored items are dropped here, whereas the SQL path keeps them as 1=1 to preserve
		// brackets and links.
		filter = removeIgnoredItems(filter);

		List<Map<String, String>> orderBy = prepareOrderBy();
		ObjectReader<Map<String, Object>> reader = ConnectionManager.query(param.getSourceConnection(), entity,
				requires, filter, orderBy);
		totalCount = reader.getTotalCount();
		return reader;
	}

	/**
	 * Modifies the given list in place and returns the same list.
	 */
	private List<Map<String, Object>> removeIgnoredItems(List<Map<String, Object>> filter) {
		Iterator<Map<String, Object>> it = filter.iterator();
		while (it.hasNext()) {
			Map<String, Object> item = it.next();
			Object value = item.get("filter_value");
			if (Filter.isIgnoredFilterItem(value)) {
				it.remove();
			}
		}
		return filter;
	}

	/**
	 * Each Pair becomes a map, e.g. ("number","DESC") gives {sort_field: number, sort_mode: DESC}.
	 */
	private List<Map<String, String>> prepareOrderBy() {
		// 将 OrderBy 从 Pair 转成 Map
		List<Map<String, String>> orderBy = new ArrayList<Map<String, String>>(2);
		for (Pair<String, String> p : param.getOrderBy()) {
			Map<String, String> item = new HashMap<String, String>();
			item.put(SORT_FIELD, p.getKey());
			item.put(SORT_MODE, p.getValue());
			orderBy.add(item);
		}
		return orderBy;
	}

	/**
	 * The same SQL, types and values serve the count and the main query. A zero count skips the
	 * main query with an empty reader; without count support totalCount stays -1.
	 */
	private ObjectReader<DataRow> executeJdbcQuery() {
		List<Integer> types = new ArrayList<Integer>();
		List<Object> values = new ArrayList<Object>();
		String sql = prepareQuerySQL(types, values);
		if (param.getSourceConnection().supportsExecuteCount()) {
			totalCount = executeCount(sql, types, values);
			outputLogger(values, sql);
			if (totalCount > 0) {
				return param.getSourceConnection().executeQuery(sql, values, types);
			}
			return (ObjectReader) new NullObjectReader();
		} else {
			return param.getSourceConnection().executeQuery(sql, values, types);
		}
	}

	/**
	 * Logs task number, total count, SQL and bound params as one JSON string under the source
	 * schema number.
	 */
	private void outputLogger(List<Object> params, String sql) {
		Map<String, Object> info = new LinkedHashMap<>();
		Pair<String, String> p = param.getTaskNumber();
		info.put(p.getKey(), p.getValue());
		info.put("total_count", totalCount);
		info.put("sql", sql);
		info.put("params", params);
		logger.info("集成云数据获取，集成对象：" + param.getSourceSchema().getString(NUMBER), Json.toString(info));
	}

	/**
	 * Counts over Integer.MAX_VALUE, e.g. 3,000,000,000 rows, are rejected rather than truncated
	 * by the int cast.
	 */
	private int executeCount(String sql, List<Integer> types, List<Object> values) {
		long count = param.getSourceConnection().executeCount(sql, values, types);
		if (count > Integer.MAX_VALUE) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("行数太多（%s），不支持数据复制！", "DataCopyInput_14", "isc-iscb-platform-core",
							new Object[0]), count));
		}
		return (int) count;
	}

	/**
	 * A view is queried as a parenthesized subquery aliased ISC_SOURCE_VIEW. createFilter fills
	 * types and values in placeholder order, so they must come from the same call that builds the
	 * SQL.
	 */
	private String prepareQuerySQL(List<Integer> types, List<Object> values) {
		Schema schema;
		String tableName;
		if (param.sourceIsTable()) {
			schema = param.getSourceTable();
			tableName = param.getSourceTable().getQuotedName();
		} else {
			schema = ViewUtil.getSchema(param.getSourceSchema(), param.getSourceConnection());
			tableName = "(" + ViewUtil.getSQL(param.getSourceSchema()) + ") ISC_SOURCE_VIEW ";
		}

		String select = createSelect(schema);
		String filter = createFilter(schema, types, values);
		String order_by = createOrderBy(schema);

		String sql = getSqlStr(select, filter, order_by, tableName);
		return sql;
	}

	/**
	 * Requires entries whose value is a Map are skipped as non-master-table fields; the primary
	 * key and configured timestamp field are then added, deduplicated by column binding.
	 */
	private String createSelect(Schema tableSchema) {

		StringBuilder select = new StringBuilder();
		Set<String> fieldSet = new HashSet<String>();

		// Requires 里值为 Map 的项不是主表字段，跳过
		for (Map.Entry<String, Object> e : param.getSourceRequires().entrySet()) {
			if (!(e.getValue() instanceof Map)) {
				String src = e.getKey();
				appendColumnFormMasterTable(tableSchema, select, fieldSet, src);
			}
		}
		// 必取主键
		String primaryKeyName = tableSchema.getPrimaryKeyName();
		if (primaryKeyName != null) {
			appendColumnFormMasterTable(tableSchema, select, fieldSet, primaryKeyName);
		}
		if (param.hasConfigSourceTsField()) {
			appendColumnFormMasterTable(tableSchema, select, fieldSet, param.getSourceTsField());
		}
		return select.toString();
	}

	private void appendColumnFormMasterTable(Schema tableSchema, StringBuilder select, Set<String> fieldSet,
			String src) {

		Column field = tableSchema.getField(src);
		String binding = field.getBinding();

		// A binding already listed, e.g. a primary key also named in requires, is not selected
		// twice; the comma is written only once a column exists.
		if (!fieldSet.contains(binding)) { // 去重
			if (fieldSet.size() > 0) {
				select.append(", ");// 分隔符
			}
			select.append(binding);
		}
		fieldSet.add(binding);
	}

	/**
	 * Each pair becomes "binding mode", e.g. [(a,ASC),(b,DESC)] gives "<a binding> ASC, <b
	 * binding> DESC".
	 */
	private String createOrderBy(Schema table) {

		StringBuilder sort = new StringBuilder();

		for (Pair<String, String> item : param.getOrderBy()) {
			if (sort.length() > 0) {
				sort.append(", ");
			}

			Column field = table.getField(item.getKey()); // item 是键值对
			sort.append(field.getBinding());
			sort.append(' ');
			sort.append(item.getValue());
		}

		return sort.toString();
	}

	/**
	 * Empty filter or sort omits its clause, e.g. select "id", no filter, sort "id ASC", table T
	 * gives "select id from T order by id ASC".
	 */
	private String getSqlStr(String select, String filter, String sort, String tableName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(select);
		sb.append(" from ");
		sb.append(tableName);

		if (filter.length() > 0) {
			sb.append(" where ");
			sb.append(filter);
		}

		if (sort.length() > 0) {
			sb.append(" order by ");
			sb.append(sort);
		}
		return sb.toString();

	}

	/**
	 * Each item writes its left bracket, condition and right bracket, then joins to the next item
	 * with its own filter_link. Ignored values become " 1=1 " so brackets and links stay balanced.
	 */
	private String createFilter(Schema src_table, List<Integer> types, List<Object> values) {

		List<Map<String, Object>> filter_collection = param.prepareFilter();

		StringBuilder filter = new StringBuilder();
		// 组合过滤条件 sql
		for (int i = 0; i < filter_collection.size(); i++) {

			Map<String, Object> obj = filter_collection.get(i);
			filter.append(trim(obj.get("filter_left_bracket")));

			Object value = obj.get("filter_value");
			if (Filter.isIgnoredFilterItem(value)) {
				filter.append(" 1=1 ");
			} else {
				Column field = getFilterField(src_table, obj);
				filter.append(field.getBinding());

				// List values and strings beginning with "[" (parsed as a JSON list) become in/not
				// in lists; anything else goes to CommonUtil.filterCompareHandle.
				if (value instanceof List) {
					handleListTypeParam(filter, values, field, (List<?>) value, types,
							D.s(obj.get("filter_compare")));
				} else {
					// 多选 String 转 List
					if (isArray(value)) {
						List<?> list = JSON.parseObject(value.toString(), List.class);
						handleListTypeParam(filter, values, field,list, types,
								D.s(obj.get("filter_compare")));
					} else {
						handleBaseTypeParam(filter, values, obj, field, value, types);
					}
				}
			}
			// 插入右括号。格式化用
			filter.append(trim(obj.get("filter_right_bracket")));

			// 不是最后一项。
			if (i < filter_collection.size() - 1) {// 完全等于 OR 时为 OR，否则为 AND
				// Only the exact string "OR" gives OR; null, "or" or any other value gives AND.
				// The last item's link is never used.
				filter.append("OR".equals(obj.get("filter_link")) ? " OR " : " AND ");
			}
		}
		return filter.toString().trim();// 去掉首尾空格
	}

	/**
	 * Returns "" when D.s yields null so a missing bracket adds nothing; whitespace is not
	 * removed.
	 */
	private String trim(Object value) {
		String s = D.s(value);
		if (s == null) {
			return "";
		}
		return s;
	}

	private void handleBaseTypeParam(StringBuilder filter, List<Object> values, Map<?, ?> obj, Column field,
			Object value, List<Integer> types) {

		CommonUtil.filterCompareHandle(filter, values, obj, field, value, types);

	}

	private void handleListTypeParam(StringBuilder filter, List<Object> values, Column field, List<?> list,
			List<Integer> types, String filter_compare) {

		// Only "not in" (any case) negates; every other compare value gives "in". E.g. [1,2,3]
		// writes "in (?,?,?)" and adds three types and three values.
		String com = "not in".equalsIgnoreCase(filter_compare) ? "not in" : "in";
		filter.append(com);
		filter.append(" (");

		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				filter.append(',');
			}
			filter.append('?');
			types.add(field.getSqlType());
			values.add(field.toSqlParam(list.get(i)));
		}

		filter.append(')');

	}

	/**
	 * Only strings whose first character is "[" count; leading whitespace stops the match.
	 */
	private boolean isArray(Object value) {
		return value instanceof String && value.toString().startsWith("[");
	}

	private Column getFilterField(Schema table, Map<?, ?> filter_item) {
		String filter_field = (String) filter_item.get("filter_column");
		Column field = table.getField(filter_field);
		return field;
	}

	public void dispose() {
		DbUtil.close(reader);
	}

	/**
	 * Logs under the DataCopyTask category, not this class.
	 */
	private static Log logger = LogFactory.getLog(DataCopyTask.class);

	public void initEntityQueryIdReader() {
		prepareQueryIdReader();
	}

	/**
	 * 准备输入流，生成一个只包含id字段，并根据id字段进行排序的输入流
	 */
	public synchronized void prepareQueryIdReader() {
		// Shares the readiness guard with prepare(), so whichever runs first decides which reader
		// this instance holds; no debugger trap is fired here.
		if (isNotReady()) {
			long beforeReadTick = System.currentTimeMillis();
			try {
				createQueryIdReader();
			} finally {
				param.getCounter().incReadTime(System.currentTimeMillis() - beforeReadTick);
			}
		}
	}

	/**
	 * Only table, view and entity sources can yield an id stream; pushed, API and script sources
	 * throw with the schema type.
	 */
	private void createQueryIdReader() {
		if (param.sourceIsTable()) {
			reader = executeJdbcQueryId();
		} else if (param.sourceIsView()) {
			reader = executeJdbcQueryId();
		} else if (param.sourceIsEntity()) {
			reader = executeEntityQueryId();
		} else {
			throw new UnsupportedOperationException(D.s(param.getSourceSchema().get("type")));
		}
		param.getCounter().setTotalCount(totalCount);

	}

	/**
	 * Always runs the count query, unlike executeJdbcQuery, which checks supportsExecuteCount
	 * first.
	 */
	private ObjectReader<DataRow> executeJdbcQueryId() {
		List<Integer> types = new ArrayList<Integer>();
		List<Object> values = new ArrayList<Object>();
		String sql = prepareQueryIdSQL(types, values);
		totalCount = executeCount(sql, types, values);
		outputLogger(values, sql);
		if (totalCount > 0) {
			return param.getSourceConnection().executeQuery(sql, values, types);
		}
		return (ObjectReader) new NullObjectReader();

	}

	/**
	 * Selects only the primary key binding, applies the same filters as the full query, and sorts
	 * by that key ascending; a table is named with getSourceTableName instead of the quoted name.
	 */
	private String prepareQueryIdSQL(List<Integer> types, List<Object> values) {
		Schema table;
		String tableName;
		if (param.sourceIsTable()) {
			table = param.getSourceTable();
			tableName = param.getSourceTableName();
		} else {
			table = ViewUtil.getSchema(param.getSourceSchema(), param.getSourceConnection());
			tableName = "(" + ViewUtil.getSQL(param.getSourceSchema()) + ") ISC_SOURCE_VIEW ";
		}

		String fieldName = table.getField(param.getSourcePrimaryKey()).getBinding();
		String filter = createFilter(table, types, values);

		// 按主键升序
		String order_by = createOrderById(fieldName);

		String sql = getSqlStr(fieldName, filter, order_by, tableName);
		return sql;
	}

	private String createOrderById(String fieldName) {
		StringBuilder sort = new StringBuilder();
		sort.append(fieldName);
		sort.append(' ');
		sort.append("ASC");
		return sort.toString();
	}

	/**
	 * Uses a fresh requires map holding only the primary key, so the source requires map is not
	 * modified.
	 */
	private ObjectReader<? extends Map<String, Object>> executeEntityQueryId() {
		String entity = param.getSourceSchema().getString(FULL_NAME);
		// 只查源实体主键
		Map<String, Object> requires = new HashMap<String, Object>();
		requires.put(param.getSourcePrimaryKey(), 1);

		List<Map<String, Object>> filt = param.prepareFilter();
		List<Map<String, Object>> filter = removeIgnoredItems(filt);

		List<Map<String, String>> orderBy = prepareOrderByIdASC();
		ObjectReader<Map<String, Object>> reader = ConnectionManager.query(param.getSourceConnection(), entity,
				requires, filter, orderBy);
		totalCount = reader.getTotalCount();
		return reader;

	}

	/**
	 * Always one sort entry: the source primary key, ascending.
	 */
	private List<Map<String, String>> prepareOrderByIdASC() {
		List<Map<String, String>> orderBy = new ArrayList<Map<String, String>>();

		Map<String, String> item = new HashMap<String, String>();
		item.put(SORT_FIELD, param.getSourcePrimaryKey());
		item.put(SORT_MODE, "ASC");
		orderBy.add(item);

		return orderBy;
	}

}
