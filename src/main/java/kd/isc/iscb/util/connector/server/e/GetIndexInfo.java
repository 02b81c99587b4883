/*
 * Reads a table's indexes through JDBC metadata. It resolves the real table name first, then
 * groups the metadata rows by index name. A second pass attaches each index's columns sorted by
 * their position in the index. The result map keeps the order in which indexes were first seen.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.err.DatabaseError;

/**
 * 读取表的索引（JDBC 元数据）：索引名 -> {name, unique, columns}，columns 按索引中的顺序。
 */
public final class GetIndexInfo {

	private GetIndexInfo() {
	}

	public static Map<String, Object> get(Connection cn, String tableName) {
		try {
			DatabaseMetaData meta = cn.getMetaData();
			String catalog = cn.getCatalog();
			// Catalog and schema come from the connection, so only the current schema is searched.
			String schema = Table.getSchema(meta);
			String realName = GetTable.getRealTableName(meta, tableName, catalog, schema);
			// Holds, per index, the columns keyed by ORDINAL_POSITION; the TreeMap sorts them even
			// when the driver returns the rows out of order.
			Map<String, TreeMap<Integer, String>> columns = new LinkedHashMap<String, TreeMap<Integer, String>>();
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			// unique=false asks for every index, not only unique ones; approximate=true lets the
			// driver return statistics that may be cached.
			ResultSet rs = meta.getIndexInfo(catalog, schema, realName, false, true);
			try {
				while (rs.next()) {
					String name = rs.getString("INDEX_NAME");
					String column = rs.getString("COLUMN_NAME");
					// Rows without an index or column name, such as the table-statistic row, carry
					// no index column and are skipped.
					if (name == null || column == null) {
						continue; // 表统计信息
					}
					@SuppressWarnings("unchecked")
					Map<String, Object> index = (Map<String, Object>) result.get(name);
					if (index == null) {
						index = new LinkedHashMap<String, Object>();
						index.put("name", name);
						// Uniqueness is taken from the first row of each index, since all rows of
						// one index share it.
						index.put("unique", !rs.getBoolean("NON_UNIQUE"));
						result.put(name, index);
						columns.put(name, new TreeMap<Integer, String>());
					}
					columns.get(name).put(rs.getInt("ORDINAL_POSITION"), column);
				}
			} finally {
				DbUtil.close(rs);
			}
			// Runs after the result set is closed and attaches each sorted column list as a plain
			// list, e.g. positions {2:B, 1:A} become [A, B].
			for (Map.Entry<String, TreeMap<Integer, String>> e : columns.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> index = (Map<String, Object>) result.get(e.getKey());
				index.put("columns", new ArrayList<String>(e.getValue().values()));
			}
			return result;
		} catch (SQLException e) {
			// Every SQLException from the metadata calls is rethrown through the
			// META_QUERY_FAILURE wrapper.
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		}
	}
}
