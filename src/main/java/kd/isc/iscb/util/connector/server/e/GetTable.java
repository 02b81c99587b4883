/*
 * Reads a table's column definitions and primary key through JDBC metadata. Each reader first
 * resolves the name as it is actually stored by trying the given, upper-case and lower-case
 * spellings. Names passed as search patterns are escaped so that _ and % match literally. Results
 * are plain lists and maps built from the result sets, which are always closed in finally.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.isc.iscb.util.db.DbUtil;

/**
 * 读取表的列定义和主键（JDBC 元数据），结果为可序列化的 Map/List，供本地建表结构和远程代理返回使用。
 */
public final class GetTable {

	/**
	 * These are copied as-is from each getColumns row; the numeric ones are then overwritten with
	 * int values.
	 */
	private static final String[] COLUMN_KEYS = { "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
			"DECIMAL_DIGITS", "IS_NULLABLE", "REMARKS" };

	private GetTable() {
	}

	/**
	 * 表的列定义，按列顺序；每列一个 Map，键为 DatabaseMetaData.getColumns 的列名
	 */
	public static List<Map<String, Object>> getTableFields(DatabaseMetaData meta, String tableName, String catalog,
			String schema) throws SQLException {
		String realName = getRealTableName(meta, tableName, catalog, schema);
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		// getColumns treats schema and table as LIKE patterns, hence the escaping; the column
		// pattern % selects every column.
		ResultSet rs = meta.getColumns(catalog, escape(meta, schema), escape(meta, realName), "%");
		try {
			while (rs.next()) {
				// Keeps only rows whose TABLE_NAME equals the resolved name exactly, dropping
				// other tables the pattern search may return.
				if (!realName.equals(rs.getString("TABLE_NAME"))) {
					continue;
				}
				Map<String, Object> field = new HashMap<String, Object>();
				for (String key : COLUMN_KEYS) {
					field.put(key, rs.getObject(key));
				}
				// Replaces the driver-specific objects with int; by JDBC rules getInt returns 0
				// for SQL NULL, so a missing size or scale becomes 0.
				field.put("DATA_TYPE", rs.getInt("DATA_TYPE"));
				field.put("COLUMN_SIZE", rs.getInt("COLUMN_SIZE"));
				field.put("DECIMAL_DIGITS", rs.getInt("DECIMAL_DIGITS"));
				// ORDINAL_POSITION is not in COLUMN_KEYS and is added here on its own.
				field.put("ORDINAL_POSITION", rs.getInt("ORDINAL_POSITION"));
				fields.add(field);
			}
		} finally {
			DbUtil.close(rs);
		}
		return fields;
	}

	/**
	 * 主键列名，按主键中的顺序
	 */
	public static List<String> getPrimaryKeyFields(DatabaseMetaData meta, String tableName, String catalog,
			String schema) throws SQLException {
		String realName = getRealTableName(meta, tableName, catalog, schema);
		TreeMap<Integer, String> keys = new TreeMap<Integer, String>();
		// getPrimaryKeys takes a plain table name, not a pattern, so no escaping is applied here.
		ResultSet rs = meta.getPrimaryKeys(catalog, schema, realName);
		try {
			while (rs.next()) {
				// Keyed by KEY_SEQ so that the returned list follows key order, e.g. {2:B, 1:A}
				// gives [A, B].
				keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		} finally {
			DbUtil.close(rs);
		}
		return new ArrayList<String>(keys.values());
	}

	/**
	 * 表在数据库中的实际名称：依次按原样、大写、小写查找，都找不到时返回原名
	 */
	public static String getRealTableName(DatabaseMetaData meta, String tableName, String catalog, String schema)
			throws SQLException {
		// For a mixed-case name such as tOrder, this tries tOrder, TORDER and torder, in that
		// order.
		String[] candidates = { tableName, tableName.toUpperCase(), tableName.toLowerCase() };
		for (String name : candidates) {
			ResultSet rs = meta.getTables(catalog, escape(meta, schema), escape(meta, name), null);
			try {
				while (rs.next()) {
					// An exact comparison is needed because an escaped pattern may still match
					// case-insensitively on some databases.
					if (name.equals(rs.getString("TABLE_NAME"))) {
						return name;
					}
				}
			} finally {
				DbUtil.close(rs);
			}
		}
		// If no spelling is found, the original name is returned unchanged, so the later queries
		// simply return no rows.
		return tableName;
	}

	static String escape(DatabaseMetaData meta, String pattern) throws SQLException {
		if (pattern == null) {
			return null;
		}
		// Returns the pattern unchanged when the driver reports no escape string.
		String esc = meta.getSearchStringEscape();
		if (esc == null || esc.isEmpty()) {
			return pattern;
		}
		StringBuilder sb = new StringBuilder(pattern.length() + 4);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// With escape \, the pattern T_A% becomes T\_A\%.
			if (c == '_' || c == '%') {
				sb.append(esc);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
