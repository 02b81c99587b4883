package kd.isc.iscb.platform.core.content;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.DataRow;

/**
  * 资源搜索器
  */
public interface ContentSearcher {


	/**
	 * 一个查询结果集行数据包装成对象，该对象包含记录所在位置信息，以及是否符合搜索关键词等信息
	 * @param dataRow 从数据库查询出来的一行数据，数据字段可通过getFieldMap获取
	 * @param keyword 需要搜索的关键词
	 * @return SearchItem
	 */
	SearchItem convert(DataRow dataRow, String keyword);

	/**
	 * 获取查询SQL，查询结果集的字段可通过{@link #getFieldMap()}获取
	 * @return sql
	 */
	String getQuerySql();


	/**
	 * 字段和字段名称映射表
	 * @return map
	 */
	Map<String, String> getFieldMap();


	/**
	 * Joins each location's fieldName with a full-width semicolon, e.g. locations named A and B
	 * give "A；B". A location without fieldName adds "null".
	 */
	default String makeLocationDesc(List<Map<String, Object>> locations) {
		StringBuilder desc = new StringBuilder();
		for (Map<String, Object> location : locations) {
			if (desc.length() > 0) {
				desc.append('；');
			}
			desc.append(location.get("fieldName"));
		}
		return desc.toString();
	}
}
