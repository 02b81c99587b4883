/*
 * Builds column metadata from one metadata row map, tolerating missing or oddly typed values.
 * Numbers may arrive as Number or as text, IS_NULLABLE as a Boolean, a number or text, and empty
 * strings become null. The SQL type is mapped lazily to a DataType, and that DataType drives value
 * conversion for parameters. getBinding quotes the name with the database's quote character for
 * use in generated SQL.
 */
package kd.isc.iscb.util.db;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

/**
 * 表（或查询结果）的一列：名称、SQL类型、长度精度、是否可空、是否主键、备注。
 * 数据来自 DatabaseMetaData.getColumns 的一行（COLUMN_NAME、DATA_TYPE、TYPE_NAME、COLUMN_SIZE、
 * DECIMAL_DIGITS、IS_NULLABLE、REMARKS）。
 */
public class Column {

	private final String name;
	private final String realName;
	private final int index;
	private final int sqlType;
	private final String typeName;
	private final int size;
	private final int scale;
	private final boolean nullable;
	private final String remark;
	/**
	 * The quote character: 0 means no quoting, [ means bracket quoting, and any other character is
	 * put on both sides of the name.
	 */
	private final char quot;
	private boolean primaryKey;
	/**
	 * Derived from sqlType on first use and cached; it is transient, so it is not serialized.
	 */
	private transient DataType dataType;

	public Column(Map<String, Object> data, int index, char quot) {
		this.name = str(data.get("COLUMN_NAME"));
		String label = str(data.get("REAL_NAME"));
		// REAL_NAME is optional and falls back to COLUMN_NAME.
		this.realName = label == null ? name : label;
		this.index = index;
		// If DATA_TYPE is missing, the column is treated as VARCHAR; a missing size or scale
		// becomes -1.
		this.sqlType = toInt(data.get("DATA_TYPE"), java.sql.Types.VARCHAR);
		this.typeName = str(data.get("TYPE_NAME"));
		this.size = toInt(data.get("COLUMN_SIZE"), -1);
		this.scale = toInt(data.get("DECIMAL_DIGITS"), -1);
		this.nullable = toNullable(data.get("IS_NULLABLE"));
		this.remark = str(data.get("REMARKS"));
		// Only an actual Boolean.TRUE marks the key; the string "true" does not.
		this.primaryKey = Boolean.TRUE.equals(data.get("IS_PRIMARY_KEY"));
		this.quot = quot;
	}

	private static String str(Object v) {
		if (v == null) {
			return null;
		}
		String s = v.toString();
		// An empty string becomes null, so a blank REMARKS value reads as no remark.
		return s.isEmpty() ? null : s;
	}

	private static int toInt(Object v, int defaultValue) {
		if (v instanceof Number) {
			// A Number is truncated with intValue, e.g. 10.7 becomes 10.
			return ((Number) v).intValue();
		}
		if (v == null || v.toString().trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static boolean toNullable(Object v) {
		if (v == null) {
			return true;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			// Only columnNoNulls (0) means not nullable; columnNullable and columnNullableUnknown
			// both count as nullable.
			return ((Number) v).intValue() != java.sql.DatabaseMetaData.columnNoNulls;
		}
		String s = v.toString().trim();
		// Only NO, false or N, in any case, mean not nullable; any other text, including an empty
		// string, means nullable.
		return !"NO".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s) && !"N".equalsIgnoreCase(s);
	}

	/**
	 * 列名（查询结果中为列标签）
	 */
	public String getName() {
		return name;
	}

	/**
	 * 数据库中的实际列名（查询结果中为原始列名）
	 */
	public String getRealName() {
		return realName;
	}

	public int getIndex() {
		return index;
	}

	public int getSqlType() {
		return sqlType;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getSize() {
		return size;
	}

	public int getScale() {
		return scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public String getRemark() {
		return remark;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * SQL 中引用该列的写法（按数据库的引号字符括起来；引号字符为空格时不加引号，前后各留一个空格，
	 * 调用者据此直接在其后拼接 in、like 等运算符）
	 */
	public String getBinding() {
		// Uses name, not realName. A space as the quote character gives " name ", as described
		// above.
		if (quot == 0) {
			return name;
		}
		if (quot == '[') {
			return "[" + name + "]";
		}
		return quot + name + quot;
	}

	public DataType getDataType() {
		DataType dt = dataType;
		if (dt == null) {
			dataType = dt = DataTypeUtil.getDataType(sqlType);
		}
		return dt;
	}

	/**
	 * 按列的数据类型转换外部值
	 */
	public Object narrow(Object value) {
		return getDataType().narrow(value);
	}

	/**
	 * 取出包装在单元素集合、数组或单键 Map 中的值
	 */
	public Object unwrap(Object value) {
		// Unwrapping recurses, so {"x": [5]} becomes 5; maps and collections with zero or several
		// elements are returned unchanged.
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (map.size() == 1) {
				return unwrap(map.values().iterator().next());
			}
		} else if (value instanceof Collection) {
			Collection<?> c = (Collection<?>) value;
			if (c.size() == 1) {
				Iterator<?> it = c.iterator();
				return unwrap(it.next());
			}
		} else if (value != null && value.getClass().isArray() && !(value instanceof byte[])
				&& !(value instanceof char[]) && Array.getLength(value) == 1) {
			return unwrap(Array.get(value, 0));
		}
		return value;
	}

	/**
	 * 转换为可作为该列 SQL 参数的值
	 */
	public Object toSqlParam(Object value) {
		DataType dt = getDataType();
		// Converts the value to the column's type first, then to the form used for saving.
		return dt.forSave(dt.narrow(value));
	}

	@Override
	public String toString() {
		return name;
	}
}
