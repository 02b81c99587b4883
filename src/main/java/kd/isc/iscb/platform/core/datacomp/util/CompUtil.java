/*
 * Static helpers shared by the comparison strategies. They build target query conditions as lists
 * of filter-item maps, turn database rows into plain maps, and write comparison results through
 * DataCompTask.saveErrorLog, one call per source row.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.misc.Pair;

/**
 * 数据对比的公共方法：组装目标单查询条件、记录对比结果
 */
public class CompUtil {

	/**
	 * These are the keys of each filter-item map. Every item carries brackets, column, compare and
	 * value, and within a chain built by assignTarCandidateKey every item except the last also
	 * carries the link.
	 */
	private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
	private static final String FILTER_LINK = "filter_link";

	/**
	 * 记录一行对比结果（差异或错误）
	 *
	 * @param src 源单数据
	 * @param tar 目标单实际数据
	 * @param expTar 由源单转换得到的期望目标数据
	 */
	public static void saveCompLog(DataCompInput input, Map<String, Object> src, Map<String, Object> tar,
			Map<String, Object> expTar, ResultType type, Throwable error) {
		DataCompTask.saveErrorLog(input.getParam(), error, src, tar, expTar, type);
	}

	/**
	 * 记录一批（源单, 期望目标数据）的对比结果，缓冲区处理后清空
	 */
	public static void saveCompLogs(DataCompInput input, List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			Map<String, Object> tar, ResultType type, Throwable error) {
		// Every pair in the buffer is logged against the same tar.
		for (Pair<Map<String, Object>, Map<String, Object>> pair : buffer) {
			saveCompLog(input, pair.getA(), tar, pair.getB(), type, error);
		}
		// Cleared so the caller can refill the same buffer for the next batch.
		buffer.clear();
	}

	/**
	 * 记录按候选键值索引的源单与期望目标数据的对比结果
	 */
	public static void saveCompLogs(DataCompInput input, Map<Object, Map<String, Object>> srcMap,
			Map<Object, Map<String, Object>> expMap, ResultType type, Throwable error) {
		for (Map.Entry<Object, Map<String, Object>> entry : srcMap.entrySet()) {
			// expMap may be null, and then each row is logged without an expected target. tar is
			// always null in this overload.
			Map<String, Object> expTar = expMap == null ? null : expMap.get(entry.getKey());
			saveCompLog(input, entry.getValue(), null, expTar, type, error);
		}
	}

	/**
	 * 源单行是否被标记为忽略（如不满足来源过滤条件）
	 */
	public static boolean isIgnored(Map<String, Object> src) {
		return MarkedReader.isIgnored(src);
	}

	/**
	 * 按候选键组装查询单行目标单的条件：key1 = ? AND key2 = ? ...
	 */
	public static List<Map<String, Object>> assignTarCandidateKey(Map<String, Object> tmpTar,
			List<String> tarCandidateKey) {
		// Example: keys [number, org] with values "A01" and null give number = "A01" AND org
		// IS_NULL. An empty key list yields an empty filter.
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>(tarCandidateKey.size());
		for (String key : tarCandidateKey) {
			Object value = tmpTar.get(key);
			Map<String, Object> item = newFilterItem(key, value == null ? "IS_NULL" : "=", value);
			item.put(FILTER_LINK, "AND");
			filter.add(item);
		}
		// Drops the link from the last item so the chain does not end with a dangling AND. The
		// guard avoids reading index -1 on an empty list.
		if (!filter.isEmpty()) {
			filter.get(filter.size() - 1).remove(FILTER_LINK);
		}
		return filter;
	}

	/**
	 * 按单一候选键组装批量查询目标单的条件：key in (...)
	 */
	public static List<Map<String, Object>> batchFilter(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			String tarCandidateKey) {
		List<Object> values = new ArrayList<Object>(buffer.size());
		for (Pair<Map<String, Object>, Map<String, Object>> pair : buffer) {
			Object value = pair.getB().get(tarCandidateKey);
			// Null values are left out and duplicates are kept once, so values A, A, null, B give
			// in [A, B]. If every value is null, the in list is empty.
			if (value != null && !values.contains(value)) {
				values.add(value);
			}
		}
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>(1);
		filter.add(newFilterItem(tarCandidateKey, "in", values));
		return filter;
	}

	private static Map<String, Object> newFilterItem(String column, String compare, Object value) {
		Map<String, Object> item = new HashMap<String, Object>();
		// Empty brackets mean the item is not grouped.
		item.put(FILTER_LEFT_BRACKET, "");
		item.put(FILTER_COLUMN, column);
		item.put(FILTER_COMPARE, compare);
		item.put(FILTER_VALUE, value);
		item.put(FILTER_RIGHT_BRACKET, "");
		return item;
	}

	/**
	 * 数据库读出的行（DataRow）转为普通Map，便于修改和序列化
	 */
	public static Map<String, Object> dataRow2Map(Map<String, Object> data) {
		// Other maps are returned as the same instance.
		if (data instanceof DataRow) {
			return ((DataRow) data).toMap();
		}
		return data;
	}
}
