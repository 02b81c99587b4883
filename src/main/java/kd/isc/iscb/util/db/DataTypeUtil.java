/*
 * Maps type names and Java values to java.sql.Types, and java.sql.Types or type names to ISC
 * DataType objects. Names are normalized by trimming, lower-casing in English and dropping any
 * "(...)" length part before lookup in one static table. Anything unrecognized falls back to
 * VARCHAR for SQL types or UNKNOWN_TYPE for data types.
 */
package kd.isc.iscb.util.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

/**
 * SQL 类型（java.sql.Types、类型名）与 ISC 数据类型之间的对应。
 */
public final class DataTypeUtil {

	public static final DataType UNKNOWN_TYPE = DataTypes.UNKNOWN;

	public static final DataType ANSI_STRING_TYPE = DataTypes.get("string");

	/**
	 * Filled only by the static initializer and only read afterwards; its keys are lower-case
	 * names without a length.
	 */
	private static final Map<String, Integer> SQL_TYPES = new HashMap<String, Integer>();

	static {
		// ISC 数据类型名
		SQL_TYPES.put("string", Types.VARCHAR);
		// ISC names go in first; the SQL names added later may reuse a key and override it.
		SQL_TYPES.put("int", Types.INTEGER);
		SQL_TYPES.put("integer", Types.INTEGER);
		SQL_TYPES.put("long", Types.BIGINT);
		SQL_TYPES.put("decimal", Types.DECIMAL);
		SQL_TYPES.put("bigdecimal", Types.DECIMAL);
		SQL_TYPES.put("double", Types.DOUBLE);
		SQL_TYPES.put("boolean", Types.BOOLEAN);
		SQL_TYPES.put("datetime", Types.TIMESTAMP);
		SQL_TYPES.put("date", Types.DATE);
		SQL_TYPES.put("time", Types.TIME);
		// SQL 类型名
		putAll(Types.VARCHAR, "varchar", "varchar2", "nvarchar", "nvarchar2", "character varying", "sysname",
				"uniqueidentifier", "uuid", "json", "jsonb");
		putAll(Types.CHAR, "char", "nchar", "character", "bpchar");
		putAll(Types.LONGVARCHAR, "text", "ntext", "longtext", "mediumtext", "tinytext");
		putAll(Types.CLOB, "clob", "nclob");
		putAll(Types.BIGINT, "bigint", "int8", "bigserial");
		putAll(Types.INTEGER, "int4", "serial", "mediumint");
		putAll(Types.SMALLINT, "smallint", "int2");
		putAll(Types.TINYINT, "tinyint", "byte");
		putAll(Types.NUMERIC, "number", "numeric", "money", "smallmoney");
		putAll(Types.DOUBLE, "float8", "double precision", "binary_double");
		putAll(Types.FLOAT, "float", "binary_float");
		putAll(Types.REAL, "real", "float4");
		putAll(Types.BIT, "bit");
		putAll(Types.BOOLEAN, "bool");
		putAll(Types.TIMESTAMP, "timestamp", "datetime2", "smalldatetime", "timestamptz", "timestamp without time zone",
				"timestamp with time zone", "datetimeoffset");
		putAll(Types.BLOB, "blob", "longblob", "mediumblob", "tinyblob", "image");
		// binary and raw here map to VARBINARY.
		putAll(Types.VARBINARY, "varbinary", "binary", "bytea", "raw", "long raw");
	}

	private static void putAll(int type, String... names) {
		for (String name : names) {
			SQL_TYPES.put(name, type);
		}
	}

	private DataTypeUtil() {
	}

	/**
	 * 类型名（ISC 数据类型名或 SQL 类型名，可带长度）对应的 java.sql.Types，不认识的类型按 VARCHAR
	 */
	public static int getSqlType(String typeName) {
		if (typeName == null) {
			return Types.VARCHAR;
		}
		// Example: "VARCHAR2(100)" becomes varchar2 and maps to VARCHAR; NUMBER(18,2) becomes
		// number and maps to NUMERIC.
		String name = typeName.trim().toLowerCase(Locale.ENGLISH);
		int i = name.indexOf('(');
		// i > 0 means a name that starts with "(" is looked up as it is.
		if (i > 0) {
			name = name.substring(0, i).trim();
		}
		Integer type = SQL_TYPES.get(name);
		return type == null ? Types.VARCHAR : type;
	}

	/**
	 * 值的 Java 类型对应的 java.sql.Types
	 */
	public static int getSqlType(Object value) {
		// null and unrecognized objects both map to VARCHAR.
		if (value instanceof String || value == null) {
			return Types.VARCHAR;
		}
		if (value instanceof Long || value instanceof BigInteger) {
			return Types.BIGINT;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return Types.INTEGER;
		}
		if (value instanceof BigDecimal) {
			return Types.DECIMAL;
		}
		if (value instanceof Double || value instanceof Float) {
			return Types.DOUBLE;
		}
		if (value instanceof Boolean) {
			return Types.BOOLEAN;
		}
		// java.sql.Date and Time are subclasses of java.util.Date, so they must be tested first;
		// Timestamp falls through to TIMESTAMP.
		if (value instanceof java.sql.Date) {
			return Types.DATE;
		}
		if (value instanceof java.sql.Time) {
			return Types.TIME;
		}
		if (value instanceof java.util.Date) {
			return Types.TIMESTAMP;
		}
		// Only byte[] maps to a binary type; other arrays map to VARCHAR.
		if (value instanceof byte[]) {
			return Types.VARBINARY;
		}
		return Types.VARCHAR;
	}

	/**
	 * java.sql.Types 对应的 ISC 数据类型
	 */
	public static DataType getDataType(int sqlType) {
		switch (sqlType) {
		case Types.VARCHAR:
		case Types.CHAR:
		case Types.LONGVARCHAR:
		case Types.NVARCHAR:
		case Types.NCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
		case Types.SQLXML:
		case Types.ROWID:
			return type("string");
		case Types.BIGINT:
			return type("long");
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return type("integer");
		case Types.DECIMAL:
		case Types.NUMERIC:
			return type("decimal");
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return type("double");
		case Types.BIT:
		case Types.BOOLEAN:
			return type("boolean");
		case Types.DATE:
		// A DATE column is mapped to datetime, not date.
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return type("datetime");
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return type("time");
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return type("binary");
		default:
			// Types not listed, such as ARRAY or OTHER, map to UNKNOWN_TYPE.
			return UNKNOWN_TYPE;
		}
	}

	/**
	 * 类型名（ISC 数据类型名或 SQL 类型名）对应的 ISC 数据类型
	 */
	public static DataType getDataType(String typeName) {
		if (typeName == null) {
			return UNKNOWN_TYPE;
		}
		String name = typeName.trim().toLowerCase(Locale.ENGLISH);
		DataType dt = null;
		// A plain ISC name is resolved directly, e.g. long maps to DataTypes.get("long").
		if (name.indexOf('(') < 0 && SQL_TYPES.containsKey(name) && isIscTypeName(name)) {
			dt = type(name);
		}
		// Otherwise the name goes through getSqlType. For example, varchar(20) becomes VARCHAR and
		// then string, and an unknown name becomes VARCHAR and then string, not UNKNOWN_TYPE.
		return dt != null && dt != UNKNOWN_TYPE ? dt : getDataType(getSqlType(name));
	}

	private static boolean isIscTypeName(String name) {
		// These are names resolved directly through DataTypes before falling back to their SQL
		// type.
		return "string".equals(name) || "int".equals(name) || "integer".equals(name) || "long".equals(name)
				|| "decimal".equals(name) || "bigdecimal".equals(name) || "double".equals(name)
				|| "boolean".equals(name) || "datetime".equals(name) || "date".equals(name) || "time".equals(name)
				|| "binary".equals(name) || "blob".equals(name);
	}

	private static DataType type(String name) {
		DataType dt = DataTypes.get(name);
		// A name that DataTypes does not know becomes UNKNOWN_TYPE, so that getDataType(String)
		// falls back to the SQL type mapping.
		return dt == null ? UNKNOWN_TYPE : dt;
	}
}
