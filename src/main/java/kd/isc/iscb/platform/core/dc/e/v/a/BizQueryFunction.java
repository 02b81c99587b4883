/*
 * Script function "bizQuery" that queries an entity through a connection's factory and returns the
 * rows as a list of maps. Arguments are the connection, the entity name, a comma-separated field
 * list, a non-empty filter map and an optional order map. checkArgs validates the count, then the
 * field list, filters and orders are turned into the request structures the factory's query takes.
 * The reader is rejected when it reports more than 1000 rows, otherwise every row is read into the
 * list.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

public class BizQueryFunction implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {

		checkArgs(args);
		
		ConnectionWrapper cn = (ConnectionWrapper)args[0];
		final String entityName = D.s(args[1]);
		
		Map<String, Object> requires = prepareRequires(D.s(args[2]));
	
		@SuppressWarnings("unchecked")
		Map<String, Object> filterMap = (Map<String, Object>)args[3];
		// Rejects an empty filter map before any request is built.
		Assert.isTrue(filterMap.size() > 0, ResManager.loadKDString("bizQuery函数必须至少有一个过滤条件", "BizQueryFunction_0", "isc-iscb-platform-core", new Object[0])); //bizQuery函数必须至少有一个过滤条件
		List<Map<String, Object>> filters = prepareFilters(filterMap);
	
		// the order-by argument is optional
		List<Map<String, String>> orders = prepareOrderBy(args.length > 4 ? args[4] : null);

		ObjectReader<Map<String, Object>> reader = cn.getFactory().query(cn, entityName, requires, filters, orders);
		List<Map<String, Object>> results = convertResultAsList(reader);
		return results;
	}

	private static List<Map<String, String>> prepareOrderBy(Object arg) {
		List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
	
		// Any order argument that is not a map, including a missing fifth argument, gives an empty
		// list and no ordering.
		if(arg instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> orderMap = (Map<String, Object>) arg;
			for(Map.Entry<String, Object> entry : orderMap.entrySet()) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("sort_field", entry.getKey());
				String s = D.s(entry.getValue());
				s = getOrderMode(s);
				param.put("sort_mode", s);
				orders.add(param);
			}
		}
		
		return orders;
	}

	private static String getOrderMode(String s) {
		// Null or "ASC" in any case gives ascending; every other text gives descending.
		if(s == null || s.equalsIgnoreCase("ASC")) {
			s = "ASC";
		} else {
			s = "DESC";
		}
		return s;
	}

	/**
	 * Each filter entry becomes a bracketed equality condition, and every entry but the last is
	 * linked to the next with AND. Example: {a:1, b:2} gives (a=1) AND (b=2); i counts entries so
	 * the last one gets no link.
	 */
	private static List<Map<String, Object>> prepareFilters(Map<String, Object> filterMap) {
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>(filterMap.size());
		
		int i = 1;
		for (Map.Entry<String, Object> entry : filterMap.entrySet()) {

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("filter_column", entry.getKey());
			param.put("filter_value", entry.getValue());
			param.put("filter_compare", "="); // 默认等于号
			param.put("filter_left_bracket", "("); // 左括号
			param.put("filter_right_bracket", ")"); // 右括号

			if(i < filterMap.size()) {
				param.put("filter_link", "AND");
				i++;
			}

			filters.add(param);
		}
		
		return filters;
	}

	private static void checkArgs(Object[] args) {
		Assert.notNull(args, ResManager.loadKDString("bizQuery函数参数为空", "BizQueryFunction_1", "isc-iscb-platform-core", new Object[0])); //bizQuery函数参数为空
		final int length = args.length;
		
		// Four arguments without ordering, or five with an order map.
		Assert.isTrue(length == 4 || length == 5,
				String.format(ResManager.loadKDString("bizQuery的函数参数个数不对，应为4个或5个，而实际个数为:%s", "BizQueryFunction_6", "isc-iscb-platform-core", new Object[0]),
						length)); //bizQuery的函数参数个数不对，应为4个或5个，而实际个数为:%s
	}

	private static List<Map<String, Object>> convertResultAsList(ObjectReader<Map<String, Object>> reader) {
		// The total is checked before any row is read, so an oversized query fails without loading
		// rows.
		int totalCount = reader.getTotalCount();
		if(totalCount > 1000) { //上限是1000行
			throw new IscBizException(String.format(ResManager.loadKDString("bizQuery函数不能查询超过1000行记录,该次查询涉及%s行记录", "BizQueryFunction_7", "isc-iscb-platform-core", new Object[0]), totalCount)); //bizQuery函数不能查询超过1000行记录,该次查询涉及%s行记录
		}
		//转化为List
		List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
		Map<String, Object> bill = reader.read();
		// Reads until the reader returns null.
		while(bill != null) {
			results.add(bill);
			bill = reader.read();
		}
		return results;
	}

	private static Map<String, Object> prepareRequires(String selectorStr) {
		Assert.notNull(selectorStr, ResManager.loadKDString("bizQuery必须指定查询字段", "BizQueryFunction_5", "isc-iscb-platform-core", new Object[0])); //bizQuery必须指定查询字段
			
		String[] selectors = selectorStr.split(",");
		Assert.isTrue(selectors.length > 0,	ResManager.loadKDString("bizQuery必须指定查询字段", "BizQueryFunction_5", "isc-iscb-platform-core", new Object[0])); //bizQuery必须指定查询字段
		
		// A TreeMap keeps the requested fields sorted by name.
		Map<String, Object> requires = new TreeMap<String, Object>();
		for(String selector : selectors) {
			String prop = D.s(selector); // 查询字段
			// Selectors that D.s turns into null are skipped.
			if(prop != null) {
				innerHandleProp(requires, prop);
			}
		}
		return requires;
	}

	private static void innerHandleProp(Map<String, Object> requires, String prop) {
		// A plain field is marked with 1; a dotted field is handed to SQLUtil.addEntryProperty as
		// its path segments.
		if(prop.indexOf('.') < 0) {
			requires.put(prop, 1);
		} else {
			String[] path = prop.split("\\.");
			SQLUtil.addEntryProperty(requires, path);
		}
	}

	@Override
	public String name() {
		return "bizQuery";
	}

}
