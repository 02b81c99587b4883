/*
 * Turns an export job and its file schema into a DefaultDataCopyProvider. It builds a source
 * connection from the metadata's data source and a tree of required source fields, where dotted
 * fields become nested maps. The filter list comes from the filter entries, with values resolved
 * against the job's parameters. It also gathers the sort pairs and an optional compiled retrieve
 * script. meta, fileschema and job come from DataFileSchema, so the helpers work only after the
 * superclass constructor has run.
 */
package kd.isc.iscb.platform.core.dc.f.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileSchema;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyProvider;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.data.ValueRange;

public class ExportDataFileSchema extends DataFileSchema {

	private DataCopyProvider provider;

	public ExportDataFileSchema(DynamicObject job, Counter counter) {
		super(job, DataFileAction.EXPORT);
		// The filter parameters are read twice: once inside prepareFilter and once passed directly
		// to the provider.
		provider = new DefaultDataCopyProvider(meta, getSourceConnection(), getSourceRequires(), prepareFilter(),
				getOrderBy(), getSrcDataRetrieveScript(), getFilterParams(), counter);
	}

	public DataCopyProvider getProvider() {
		return provider;
	}

	/**
	 * Metadata group_id names a data source, whose db link id selects the connection.
	 */
	private ConnectionWrapper getSourceConnection() {
		long dataSourceId = meta.getLong("group_id");
		long dbLink = DataSource.get(dataSourceId).getDbLink();
		return ConnectionManager.getConnection(dbLink);
	}

	/**
	 * Fields "name", "entry.qty" and "entry.price" give {name=1, entry={qty=1, price=1}}; rows
	 * with an empty field are skipped. A plain "entry" never replaces a nested map (putIfAbsent),
	 * and addEntryProperty replaces a plain 1 with a map, so the nested form wins in either order.
	 */
	private Map<String, Object> getSourceRequires() {
		LinkedHashMap<String, Object> requires = new LinkedHashMap<>();
		for (DynamicObject obj : fileschema.getDynamicObjectCollection("fields")) {
			String src = D.s(obj.get("field"));
			if (src == null) {
				continue;
			} else if (src.indexOf('.') < 0) {
				requires.putIfAbsent(src, 1);
			} else {
				String[] path = src.split("\\.");
				addEntryProperty(requires, path);
			}
		}
		return requires;
	}

	/**
	 * Names and values pass through D.s; when names repeat, the later row wins.
	 */
	private Map<String, Object> getFilterParams() {
		DynamicObjectCollection c = job.getDynamicObjectCollection("params_entryentity");
		Map<String, Object> params = new HashMap<>();
		for (DynamicObject item : c) {
			String name = D.s(item.get("params_name"));
			String value = D.s(item.get("params_value"));
			params.put(name, value);
		}
		return params;
	}

	private List<Map<String, Object>> prepareFilter() {
		Map<String, Object> params = getFilterParams();
		DynamicObjectCollection filter_entries_schema = (DynamicObjectCollection) fileschema.get("filter_entries");
		return prepareFilter(params, filter_entries_schema);
	}

	/**
	 * The tag field takes precedence over src_retrieve_script; the result is null when neither
	 * holds a value.
	 */
	private Script getSrcDataRetrieveScript() {
		String srcDataRetrieveScriptStr = D.s(fileschema.get("src_retrieve_script_tag"));
		if (srcDataRetrieveScriptStr == null) {
			srcDataRetrieveScriptStr = D.s(fileschema.get("src_retrieve_script"));
		}
		if (srcDataRetrieveScriptStr != null) {
			return IscScript.compile(srcDataRetrieveScriptStr);
		}
		return null;
	}

	/**
	 * One (sort_field, sort_mode) pair per sort entry, kept in entry order.
	 */
	private List<Pair<String, String>> getOrderBy() {
		DynamicObjectCollection sort_entries = (DynamicObjectCollection) fileschema.get("sort_entries");
		List<Pair<String, String>> list = new ArrayList<>(sort_entries.size());
		for (DynamicObject dynamicObject : sort_entries) {
			String sort_field = dynamicObject.getString("sort_field");
			String filter_mode = dynamicObject.getString("sort_mode");
			list.add(new Pair<>(sort_field, filter_mode));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> addEntryProperty(Map<String, Object> requires, String[] path) {
		Map<String, Object> entry = requires;
		for (int i = 0, j = path.length - 1; i < j; i++) {
			String name = path[i];
			Object tmp = entry.get(name);
			if (tmp instanceof Map) {
				entry = (Map<String, Object>) tmp;
			} else {
				tmp = new LinkedHashMap<String, Object>();
				entry.put(name, tmp);
				entry = (Map<String, Object>) tmp;
			}
		}
		entry.put(path[path.length - 1], 1);
		return entry;
	}

	private List<Map<String, Object>> prepareFilter(Map<String, Object> params,
			DynamicObjectCollection filter_entries) {
		// Each filter entry adds one item, or two when its value is a ValueRange.
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		for (DynamicObject obj : filter_entries) {
			Map<String, Object> item;
			Object filter_column = obj.get("filter_column");
			Object compare = obj.get("filter_compare");
			Object value = parseFilterValue(params, obj);
			checkFilterValue(filter_column, compare, value);

			if (value instanceof ValueRange) {
				handleValueRange(filter, obj, filter_column, (ValueRange<?>) value);
			} else {
				item = new HashMap<String, Object>();
				item.put("filter_left_bracket", obj.get("filter_left_bracket"));
				item.put("filter_column", filter_column);
				item.put("filter_compare", compare);
				item.put("filter_value", value);
				item.put("filter_right_bracket", obj.get("filter_right_bracket"));
				item.put("filter_link", obj.get("filter_link"));
				filter.add(item);
			}
		}
		return filter;
	}

	private Object parseFilterValue(Map<String, Object> params, DynamicObject obj) {
		// A fixed value is preferred; otherwise the job parameter named by filter_value_var is
		// used, and the result is passed through ExprEvaluator.calc with null context.
		Object value = obj.get("filter_value_fixed");
		value = getFilterValue(params, obj, value);
		value = ExprEvaluator.calc(value, null, null, null);
		return value;
	}

	private void checkFilterValue(Object filter_column, Object compare, Object value) {
		// A null value is allowed only for the IS_NULL and IS_NOT_NULL comparisons.
		if (value == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("条件字段(%s)没有设置比较值！", "ExportDataFileSchema_2",
							"isc-iscb-platform-core", new Object[0]),
					filter_column));
		}
	}

	private Object getFilterValue(Map<String, Object> params, DynamicObject obj, Object value) {
		if (D.s(value) != null) {
			return value;
		}
		String filter_value_var = obj.getString("filter_value_var");
		// A variable missing from params yields null, which checkFilterValue rejects unless the
		// comparison is a null test.
		return params.get(filter_value_var);
	}

	/**
	 * A range becomes "column >= lower AND column <= upper", wrapped in its own parentheses. With
	 * brackets "(" and ")", the items get "((" and "))"; the entry's original link goes on the
	 * second item.
	 */
	private void handleValueRange(List<Map<String, Object>> filter, DynamicObject obj, Object filter_column,
			ValueRange<?> value) {
		ValueRange<?> range = value;
		Map<String, Object> item = new HashMap<String, Object>();
		String leftBracket = D.s(obj.get("filter_left_bracket"));
		String rightBracket = D.s(obj.get("filter_right_bracket"));
		item.put("filter_left_bracket", leftBracket == null ? "(" : ("(" + leftBracket));
		item.put("filter_column", filter_column);
		item.put("filter_compare", ">=");
		item.put("filter_value", range.getLBound());
		item.put("filter_link", "AND");
		filter.add(item);

		item = new HashMap<String, Object>();
		item.put("filter_column", filter_column);
		item.put("filter_compare", "<=");
		item.put("filter_value", range.getUBound());
		item.put("filter_right_bracket", rightBracket == null ? ")" : (rightBracket + ")"));
		item.put("filter_link", obj.get("filter_link"));
		filter.add(item);
	}

}
