/*
 * Schema built from a given column list or from ResultSet metadata. An optional primary key name
 * is looked up with findField and flagged on its Column. The name passed in serves as the SQL
 * reference and, trimmed, as the schema name.
 */
package kd.isc.iscb.util.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.err.DatabaseError;

/**
 * 一般的数据结构：查询结果或视图 SQL 的列定义。
 */
public class GeneralSchema extends Schema {

	private final String primaryKeyName;
	private final String quotedName;

	public GeneralSchema(List<Column> fields, String primaryKeyName, String quotedName) {
		super(fields);
		// An empty name is normalized to null, so getPrimaryKeyName never returns "".
		this.primaryKeyName = primaryKeyName == null || primaryKeyName.isEmpty() ? null : primaryKeyName;
		this.quotedName = quotedName;
		if (this.primaryKeyName != null) {
			Column pk = findField(this.primaryKeyName);
			// A key name that matches no column is kept anyway, so getPrimaryKey then throws
			// through Schema.getField.
			if (pk != null) {
				pk.setPrimaryKey(true);
			}
		}
	}

	/**
	 * 由结果集元数据生成，列名取列标签
	 */
	public GeneralSchema(ResultSetMetaData meta) {
		// A schema built from metadata has no name and no primary key.
		this(toColumns(meta), null, null);
	}

	private static List<Column> toColumns(ResultSetMetaData meta) {
		try {
			int count = meta.getColumnCount();
			List<Column> fields = new ArrayList<Column>(count);
			for (int i = 1; i <= count; i++) {
				Map<String, Object> data = new HashMap<String, Object>();
				String label = meta.getColumnLabel(i);
				String name = meta.getColumnName(i);
				// "select code as c" gives COLUMN_NAME "c", while REAL_NAME keeps whatever
				// getColumnName reports.
				data.put("COLUMN_NAME", label == null || label.isEmpty() ? name : label);
				data.put("REAL_NAME", name);
				data.put("DATA_TYPE", meta.getColumnType(i));
				data.put("TYPE_NAME", meta.getColumnTypeName(i));
				data.put("COLUMN_SIZE", meta.getPrecision(i));
				data.put("DECIMAL_DIGITS", meta.getScale(i));
				// columnNullableUnknown counts as nullable; only columnNoNulls gives false.
				data.put("IS_NULLABLE", meta.isNullable(i) != ResultSetMetaData.columnNoNulls);
				// The position becomes 0-based. The quote character is ' ', which Table.quote
				// treats as no quoting.
				fields.add(new Column(data, i - 1, ' '));
			}
			return fields;
		} catch (SQLException e) {
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		}
	}

	@Override
	public String getName() {
		return quotedName == null ? null : quotedName.trim();
	}

	@Override
	public String getQuotedName() {
		return quotedName;
	}

	@Override
	public String getPrimaryKeyName() {
		return primaryKeyName;
	}
}
