/*
 * Runs JDBC statements and returns rows as DataRow objects. Each entry point prepares a statement
 * and binds parameters through setParameters and setParameter, which convert each value to the
 * Java type its java.sql.Types code expects. It then executes the statement and wraps any
 * SQLException in a DatabaseError. Queries go through executeQuery2 into ResultSetReader, which
 * reads column names and types on the first read and closes the result set and statement when rows
 * run out or a read fails. executeList, executeRow, executeScalar and executeCount are built on
 * that reader. The file also estimates object memory size and closes JDBC resources, logging close
 * failures instead of throwing them.
 */
package kd.isc.iscb.util.db;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * JDBC 访问工具：参数按调用者给出的 java.sql.Types 绑定，结果以 DataRow 返回。
 */
public final class DbUtil {

	/**
	 * Optional sink for close, commit and rollback failures; volatile so a logger set through
	 * setLogger on one thread is seen by others, and while it is null those failures are dropped.
	 */
	private static volatile Logger logger;

	/**
	 * Matches SQL that is already a single count, e.g. "select count(*) as n from t where x = 1";
	 * DOTALL lets the from clause span lines, and only the select list is checked, so a grouped
	 * count is excluded separately by hasTopLevelGroupBy.
	 */
	private static final Pattern COUNT_SQL = Pattern.compile(
			"^\\s*select\\s+count\\s*\\(\\s*(\\*|1|\\w+)\\s*\\)(\\s+(as\\s+)?\\w+)?\\s+from\\s.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The trailing \b keeps "group byx" from matching; it is applied with region and lookingAt so
	 * the match must start exactly at the scanned position.
	 */
	private static final Pattern GROUP_BY = Pattern.compile("group\\s+by\\b", Pattern.CASE_INSENSITIVE);

	private DbUtil() {
	}

	public static void setLogger(Logger logger) {
		DbUtil.logger = logger;
	}

	private static void logError(String message, Throwable e) {
		// Reads the field once so a concurrent setLogger(null) between the null check and the call
		// cannot cause a NullPointerException.
		Logger l = logger;
		if (l != null) {
			l.error(message, e);
		}
	}

	// ---------------------------------------------------------------- query

	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<Integer> types) {
		// A fetch size of 0 keeps the driver default, because executeQuery2 only sets it when it
		// is positive.
		return executeQuery(cn, sql, values, types, 0);
	}

	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<Integer> types,
			int fetchSize) {
		Pair<ResultSet, Statement> pair = executeQuery2(cn, sql, values, types, fetchSize);
		// The returned reader owns both the result set and the statement; the caller must close it
		// or read to the end, which closes them.
		return asObjectReader(pair.getA(), pair.getB());
	}

	/**
	 * 执行查询，返回结果集及其语句，由调用者负责关闭
	 */
	public static Pair<ResultSet, Statement> executeQuery2(Connection cn, String sql, List<?> values,
			List<Integer> types, int fetchSize) {
		// Preparing happens outside the try, so a failed prepare throws before there is anything
		// to close.
		PreparedStatement smt = prepare(cn, sql);
		ResultSet rs = null;
		try {
			if (fetchSize > 0) {
				smt.setFetchSize(fetchSize);
			}
			setParameters(smt, values, types);
			rs = smt.executeQuery();
			return new Pair<ResultSet, Statement>(rs, smt);
		} catch (SQLException e) {
			// On failure the statement is closed here because ownership passes to the caller only
			// on success; rs is still null if executeQuery itself failed, and close skips null
			// items.
			close(rs, smt);
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		} catch (RuntimeException e) {
			// Covers the IllegalArgumentException from setParameters when value and type counts
			// differ; resources are closed and the exception is rethrown unchanged.
			close(rs, smt);
			throw e;
		}
	}

	/**
	 * 把结果集包装为逐行读取的 ObjectReader，关闭读取器时同时关闭结果集和语句
	 */
	public static ObjectReader<DataRow> asObjectReader(ResultSet rs, Statement smt) {
		return new ResultSetReader(rs, smt);
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<?> values, List<Integer> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
		try {
			List<DataRow> list = new ArrayList<DataRow>();
			// Collects every row in memory, so memory use grows with the size of the result.
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				list.add(row);
			}
			return list;
		} finally {
			// Calling close after the reader has closed itself at the end of data does nothing
			// more, because ResultSetReader clears its fields.
			close(reader);
		}
	}

	public static DataRow executeRow(Connection cn, String sql) {
		return executeRow(cn, sql, Collections.emptyList(), Collections.<Integer> emptyList());
	}

	/**
	 * 返回第一行，无数据时返回 null
	 */
	public static DataRow executeRow(Connection cn, String sql, List<?> values, List<Integer> types) {
		// Uses a fetch size of 1 because only the first row is read; closing the reader discards
		// the rest.
		ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types, 1);
		try {
			return reader.read();
		} finally {
			close(reader);
		}
	}

	public static Object executeScalar(Connection cn, String sql) {
		return executeScalar(cn, sql, Collections.emptyList(), Collections.<Integer> emptyList());
	}

	/**
	 * 返回第一行第一列，无数据时返回 null
	 */
	public static Object executeScalar(Connection cn, String sql, List<?> values, List<Integer> types) {
		DataRow row = executeRow(cn, sql, values, types);
		// A row with no columns also yields null instead of failing on index 0.
		return row == null || row.getFieldCount() == 0 ? null : row.getValue(0);
	}

	/**
	 * 统计查询结果的行数；若 SQL 本身就是 SELECT COUNT(...) FROM ...，直接取其结果
	 */
	public static long executeCount(Connection cn, String sql, List<?> values, List<Integer> types) {
		String countSql;
		// "select count(*) from t" is reused as it is; "select count(*) from t group by k" returns
		// one row per group, so it is wrapped and the result becomes the number of groups, which
		// is the original row count.
		if (COUNT_SQL.matcher(sql).matches() && !hasTopLevelGroupBy(sql)) {
			countSql = sql;
		} else {
			// 去掉语句末尾的分号后再作为子查询
			String body = sql.trim().replaceAll(";+\\s*$", "");
			// Example: "select a from t order by a;" becomes SELECT COUNT(*) FROM (select a from t
			// ) ISC_COUNT_T. The derived table gets an alias because some databases require one.
			countSql = "SELECT COUNT(*) FROM (" + removeOrderBy(body) + ") ISC_COUNT_T";
		}
		// No row gives 0; a Number is narrowed with longValue; any other value is parsed from its
		// trimmed text, so "42 " gives 42 and non-numeric text throws NumberFormatException.
		Object v = executeScalar(cn, countSql, values, types);
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return Long.parseLong(v.toString().trim());
	}

	/**
	 * 判断括号及字符串常量之外是否有 GROUP BY
	 */
	private static boolean hasTopLevelGroupBy(String sql) {
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				// Quotes toggle a flag; an escaped quote written as '' toggles twice, leaving the
				// state unchanged.
				quoted = !quoted;
			} else if (quoted) {
				continue;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && (c == 'g' || c == 'G')
					&& (i == 0 || !Character.isJavaIdentifierPart(sql.charAt(i - 1)))
					&& GROUP_BY.matcher(sql).region(i, sql.length()).lookingAt()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 去掉末尾（括号外）的 ORDER BY，部分数据库不允许子查询中带排序
	 */
	private static String removeOrderBy(String sql) {
		String lower = sql.toLowerCase();
		// Only the last ORDER BY is considered; index <= 0 also covers "not found" (-1) and SQL
		// that starts with ORDER BY.
		int index = lower.lastIndexOf("order by");
		if (index <= 0) {
			return sql;
		}
		int depth = 0;
		// Scans from ORDER BY to the end. An unmatched ')' means the clause belongs to a subquery,
		// as in "select * from (select a from t order by a) x", and a quote means it may sit
		// inside a literal; in both cases the SQL is left unchanged.
		for (int i = index; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth < 0) {
					return sql;
				}
			} else if (c == '\'') {
				return sql;
			}
		}
		char before = lower.charAt(index - 1);
		// Requires whitespace or ')' before the keyword, so "xorder by" is not cut; depth != 0
		// means a '(' after it was left open. Example: "select a from t order by a" is cut at the
		// O, leaving "select a from t ".
		if (depth != 0 || !Character.isWhitespace(before) && before != ')') {
			return sql;
		}
		return sql.substring(0, index);
	}

	// ---------------------------------------------------------------- update

	public static int executeUpdate(Connection cn, String sql) {
		return executeUpdate(cn, sql, Collections.emptyList(), Collections.<Integer> emptyList());
	}

	public static int executeUpdate(Connection cn, String sql, List<?> values, List<Integer> types) {
		PreparedStatement smt = prepare(cn, sql);
		try {
			setParameters(smt, values, types);
			// The statement is closed in the finally block whether the update succeeds or not.
			return smt.executeUpdate();
		} catch (SQLException e) {
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		} finally {
			close(smt);
		}
	}

	public static int[] executeBatch(Connection cn, String sql, List<? extends List<?>> batch, List<Integer> types) {
		// An empty batch returns an empty array without preparing a statement.
		if (batch.isEmpty()) {
			return new int[0];
		}
		PreparedStatement smt = prepare(cn, sql);
		try {
			for (List<?> values : batch) {
				// The same types list is applied to every row, so each row must have exactly as
				// many values as there are types.
				setParameters(smt, values, types);
				smt.addBatch();
			}
			return smt.executeBatch();
		} catch (SQLException e) {
			// Drivers often put the failing row's detail in the chained next exception; attaching
			// it as the cause keeps it in the wrapped error. This is done only when no cause is
			// present, because Throwable.initCause rejects a second cause.
			SQLException next = e.getNextException();
			if (next != null && e.getCause() == null) {
				e.initCause(next);
			}
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		} finally {
			close(smt);
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql) {
		try {
			return cn.prepareStatement(sql);
		} catch (SQLException e) {
			// The SQL text is passed with the error so the statement that failed to prepare
			// appears in it.
			throw DatabaseError.PREPARED_STATEMENT_FAILURE.create(e, sql);
		}
	}

	// ---------------------------------------------------------------- parameters

	/**
	 * 按 java.sql.Types 绑定参数（序号从 1 开始），null 值用 setNull；types 为 null 时按值推断类型
	 */
	public static void setParameters(PreparedStatement smt, List<?> values, List<Integer> types) throws SQLException {
		// A null values list counts as zero parameters. A non-null types list must match its size:
		// 3 values with 2 types throws IllegalArgumentException.
		int size = values == null ? 0 : values.size();
		if (types != null && types.size() != size) {
			throw new IllegalArgumentException("values.size() = " + size + ", types.size() = " + types.size());
		}
		for (int i = 0; i < size; i++) {
			Object value = values.get(i);
			Integer type = types == null ? null : types.get(i);
			// A null entry in types also triggers inference, so explicit and inferred types can be
			// mixed; JDBC parameter positions start at 1, hence i + 1.
			setParameter(smt, i + 1, value, type == null ? guessSqlType(smt, i + 1, value) : type.intValue());
		}
	}

	/**
	 * 未给出类型时按值的 Java 类型确定；null 值取语句参数元数据中的类型（驱动不支持时按 VARCHAR）
	 */
	private static int guessSqlType(PreparedStatement smt, int index, Object value) {
		if (value != null) {
			// A non-null value's type comes from DataTypeUtil.getSqlType.
			return DataTypeUtil.getSqlType(value);
		}
		try {
			// setNull still needs a type. Drivers that do not support parameter metadata may
			// throw, or raise AbstractMethodError if built against older JDBC interfaces, and
			// VARCHAR is used instead.
			return smt.getParameterMetaData().getParameterType(index);
		} catch (SQLException | RuntimeException | AbstractMethodError e) {
			return Types.VARCHAR;
		}
	}

	private static void setParameter(PreparedStatement smt, int index, Object value, int type) throws SQLException {
		if (value == null) {
			smt.setNull(index, type);
			return;
		}
		// Each type code picks a setter and converts the value first. The string "12.50" bound as
		// INTEGER goes through toBigDecimal to 12.50, and intValue truncates it to 12.
		switch (type) {
		case Types.VARCHAR:
		case Types.CHAR:
		case Types.LONGVARCHAR:
		case Types.NVARCHAR:
		case Types.NCHAR:
		case Types.LONGNVARCHAR:
			smt.setString(index, toStr(value));
			break;
		case Types.CLOB:
		case Types.NCLOB:
			if (value instanceof Clob) {
				smt.setClob(index, (Clob) value);
			} else {
				smt.setString(index, toStr(value));
			}
			break;
		case Types.BIGINT:
			// Any fraction is dropped by longValue, so 7.9 is bound as 7.
			smt.setLong(index, toBigDecimal(value).longValue());
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			smt.setInt(index, toBigDecimal(value).intValue());
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			smt.setBigDecimal(index, toBigDecimal(value));
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
			// JDBC FLOAT is double precision and is bound like DOUBLE; only REAL uses setFloat.
			smt.setDouble(index, toBigDecimal(value).doubleValue());
			break;
		case Types.REAL:
			smt.setFloat(index, toBigDecimal(value).floatValue());
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			smt.setBoolean(index, toBoolean(value));
			break;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			smt.setTimestamp(index, toTimestamp(value));
			break;
		case Types.DATE:
			// The value is normalized through toTimestamp and only its millisecond value is
			// carried into java.sql.Date and java.sql.Time; how the unused part is stored depends
			// on the driver.
			smt.setDate(index, new java.sql.Date(toTimestamp(value).getTime()));
			break;
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			smt.setTime(index, new java.sql.Time(toTimestamp(value).getTime()));
			break;
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			if (value instanceof Blob) {
				smt.setBlob(index, (Blob) value);
			} else if (value instanceof byte[]) {
				smt.setBytes(index, (byte[]) value);
			} else {
				// Values that are neither a Blob nor a byte[] are passed to setObject with the
				// target type, leaving the conversion to the driver.
				smt.setObject(index, value, type);
			}
			break;
		default:
			// Covers type codes not handled above, such as ARRAY or OTHER, by leaving the
			// conversion to the driver through setObject.
			smt.setObject(index, value, type);
			break;
		}
	}

	private static String toStr(Object value) {
		if (value instanceof Clob) {
			return readClob((Clob) value);
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 is bound as "1000".
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof java.util.Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)
				&& !(value instanceof java.sql.Time)) {
			// A plain java.util.Date is formatted through Timestamp.toString as "yyyy-mm-dd
			// hh:mm:ss.f..." instead of Date.toString's textual form; the java.sql subclasses
			// already print in JDBC escape format.
			return new Timestamp(((java.util.Date) value).getTime()).toString();
		}
		return value.toString();
	}

	private static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Integral boxed types convert exactly through valueOf(long).
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Number) {
			// Other numbers go through their text, so the double 0.1 becomes 0.1 rather than its
			// binary expansion; NaN and Infinity throw NumberFormatException.
			return new BigDecimal(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof java.util.Date) {
			return BigDecimal.valueOf(((java.util.Date) value).getTime());
		}
		// Text is trimmed before parsing, so " 12 " gives 12; non-numeric text throws
		// NumberFormatException.
		String s = value.toString().trim();
		return new BigDecimal(s);
	}

	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Uses intValue, so 0.5 truncates to 0 and gives false.
			return ((Number) value).intValue() != 0;
		}
		String s = value.toString().trim();
		// Only "true", "1", "y" and "yes" (case-insensitive except "1") give true; any other text,
		// including "t", gives false.
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
	}

	private static Timestamp toTimestamp(Object value) {
		if (value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		if (value instanceof Number) {
			// Numbers are taken as epoch milliseconds.
			return new Timestamp(((Number) value).longValue());
		}
		if (value instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) value);
		}
		if (value instanceof java.time.LocalDate) {
			return Timestamp.valueOf(((java.time.LocalDate) value).atStartOfDay());
		}
		if (value instanceof java.util.Calendar) {
			return new Timestamp(((java.util.Calendar) value).getTimeInMillis());
		}
		// Normalizes text for Timestamp.valueOf. An ISO 'T' becomes a space, a 10-character
		// date-only value gets " 00:00:00", a 16-character value without seconds gets ":00", and
		// '/' becomes '-'. Text still not in yyyy-mm-dd hh:mm:ss[.f] form throws
		// IllegalArgumentException.
		String s = value.toString().trim().replace('T', ' ');
		if (s.length() == 10) {
			s = s + " 00:00:00";
		} else if (s.length() == 16) {
			s = s + ":00";
		}
		return Timestamp.valueOf(s.replace('/', '-'));
	}

	// ---------------------------------------------------------------- reading

	/**
	 * 读取当前行第 index 列（从 1 开始）：CLOB 转为字符串，BLOB 转为字节数组，日期时间统一为 Timestamp
	 */
	public static Object read(ResultSet rs, int index) throws SQLException {
		// Looks up the column type on every call; ResultSetReader caches the types and calls the
		// three-argument overload instead.
		int type = rs.getMetaData().getColumnType(index);
		return read(rs, index, type);
	}

	static Object read(ResultSet rs, int index, int type) throws SQLException {
		switch (type) {
		case Types.CLOB:
		case Types.NCLOB: {
			Clob clob = rs.getClob(index);
			return clob == null ? null : readClob(clob);
		}
		case Types.BLOB: {
			Blob blob = rs.getBlob(index);
			return blob == null ? null : blob.getBytes(1, (int) blob.length());
		}
		case Types.SQLXML: {
			SQLXML xml = rs.getSQLXML(index);
			return xml == null ? null : xml.getString();
		}
		case Types.TIMESTAMP:
		case Types.DATE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			// DATE columns are also read with getTimestamp, so every date-like column comes back
			// as a Timestamp.
			return rs.getTimestamp(index);
		default:
			// Drivers can return LOB objects for other type codes as well; these are converted the
			// same way as the explicit CLOB and BLOB cases.
			Object value = rs.getObject(index);
			if (value instanceof Clob) {
				return readClob((Clob) value);
			}
			if (value instanceof Blob) {
				Blob blob = (Blob) value;
				return blob.getBytes(1, (int) blob.length());
			}
			return value;
		}
	}

	private static String readClob(Clob clob) {
		try {
			long length = clob.length();
			// An empty CLOB returns "" without calling getSubString, whose positions start at 1.
			return length == 0 ? "" : clob.getSubString(1, (int) length);
		} catch (SQLException e) {
			throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
		}
	}

	/**
	 * 读出全部行（读完后关闭读取器）；给出主键名时，主键值重复的行只保留第一行
	 */
	public static List<Map<String, Object>> toList(ObjectReader<DataRow> reader, String primaryKey) {
		try {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Set<Object> keys = new HashSet<Object>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				// A null primaryKey turns off de-duplication. Rows without the key, or with a null
				// key, are always kept. Keys 1, 2, 1 keep the first two rows.
				if (primaryKey != null && row.containsKey(primaryKey)) {
					Object key = row.get(primaryKey);
					if (key != null && !keys.add(key)) {
						continue;
					}
				}
				list.add(row.toMap());
			}
			return list;
		} finally {
			close(reader);
		}
	}

	// ---------------------------------------------------------------- size

	/**
	 * 估算对象占用的字节数（字符串按 UTF-16 计，集合与 Map 递归累加），实现了 ObjectSizeIgnored 的对象不计
	 */
	public static long getObjectSize(Object obj) {
		// Leaf values are counted where they appear. The IdentityHashMap tracks containers and
		// other objects so shared or cyclic references are counted once and the recursion ends.
		return sizeOf(obj, new IdentityHashMap<Object, Boolean>());
	}

	private static long sizeOf(Object obj, IdentityHashMap<Object, Boolean> visited) {
		if (obj == null || obj instanceof ObjectSizeIgnored) {
			return 0;
		}
		if (obj instanceof String) {
			// Example: "abc" is estimated at 40 + 2 * 3 = 46 bytes.
			return 40 + 2L * ((String) obj).length();
		}
		if (obj instanceof Long || obj instanceof Double || obj instanceof java.util.Date) {
			return 24;
		}
		if (obj instanceof Number || obj instanceof Boolean || obj instanceof Character) {
			// BigDecimal and BigInteger add their digit text to a base of 40, so 123.45 is
			// estimated at 40 + 6 = 46.
			return obj instanceof BigDecimal || obj instanceof BigInteger ? 40 + obj.toString().length() : 16;
		}
		if (obj instanceof byte[]) {
			return 16 + ((byte[]) obj).length;
		}
		if (obj instanceof char[]) {
			return 16 + 2L * ((char[]) obj).length;
		}
		// The leaf types above are never recorded here, so the same String referenced twice is
		// counted twice; only the objects below are de-duplicated.
		if (visited.put(obj, Boolean.TRUE) != null) {
			return 0;
		}
		if (obj instanceof Map) {
			long size = 48;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
				// Each entry adds 32 plus its key and value: {"a": 1L} gives 48 + 32 + 42 + 24 =
				// 146.
				size += 32 + sizeOf(e.getKey(), visited) + sizeOf(e.getValue(), visited);
			}
			return size;
		}
		if (obj instanceof Collection) {
			long size = 40;
			for (Object item : (Collection<?>) obj) {
				size += 8 + sizeOf(item, visited);
			}
			return size;
		}
		if (obj.getClass().isArray()) {
			int length = Array.getLength(obj);
			long size = 16;
			// Primitive arrays other than byte[] and char[] count 8 bytes per element whatever the
			// element width.
			if (obj.getClass().getComponentType().isPrimitive()) {
				return size + 8L * length;
			}
			for (int i = 0; i < length; i++) {
				size += 8 + sizeOf(Array.get(obj, i), visited);
			}
			return size;
		}
		// Any other object is estimated from its toString length: a 10-character result gives 36.
		return 16 + 2L * String.valueOf(obj).length();
	}

	// ---------------------------------------------------------------- close

	/**
	 * 提交（commit=true）或回滚后关闭连接；自动提交模式下直接关闭
	 */
	public static void close(Connection cn, boolean commit) {
		if (cn == null) {
			return;
		}
		try {
			// A closed connection or one in auto-commit mode skips commit and rollback.
			if (!cn.isClosed() && !cn.getAutoCommit()) {
				if (commit) {
					cn.commit();
				} else {
					cn.rollback();
				}
			}
		} catch (Throwable e) {
			// Failures here are logged, not thrown, and the finally block still closes the
			// connection.
			logError(commit ? "commit failed" : "rollback failed", e);
		} finally {
			// Resolves to the varargs AutoCloseable overload, since Connection is AutoCloseable.
			close(cn);
		}
	}

	public static void close(ObjectReader<?> reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (Throwable e) {
				logError("close reader failed", e);
			}
		}
	}

	public static void close(AutoCloseable... items) {
		if (items == null) {
			return;
		}
		// Items are closed one by one in the order given, so a result set should come before its
		// statement; one failure does not stop the rest.
		for (AutoCloseable item : items) {
			if (item != null) {
				try {
					item.close();
				} catch (Throwable e) {
					logError("close " + item.getClass().getName() + " failed", e);
				}
			}
		}
	}

	// ---------------------------------------------------------------- reader

	private static final class ResultSetReader implements ObjectReader<DataRow> {
		/**
		 * rs and smt become null once the reader is closed; names and types stay null until the
		 * first read.
		 */
		private ResultSet rs;
		private Statement smt;
		private String[] names;
		private int[] types;

		ResultSetReader(ResultSet rs, Statement smt) {
			this.rs = rs;
			this.smt = smt;
		}

		@Override
		public DataRow read() {
			if (rs == null) {
				// After close, every read returns null instead of failing.
				return null;
			}
			try {
				if (names == null) {
					init();
				}
				if (!rs.next()) {
					// Reaching the end of data releases the result set and statement at once.
					close();
					return null;
				}
				Object[] values = new Object[names.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = DbUtil.read(rs, i + 1, types[i]);
				}
				return new DataRow(names, values);
			} catch (SQLException e) {
				// Resources are released before the error is wrapped, so a failed read does not
				// leave them open.
				close();
				throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
			}
		}

		private void init() throws SQLException {
			ResultSetMetaData meta = rs.getMetaData();
			int count = meta.getColumnCount();
			String[] n = new String[count];
			int[] t = new int[count];
			for (int i = 0; i < count; i++) {
				String label = meta.getColumnLabel(i + 1);
				// Labels are preferred, so "select a as x" yields the name x; an empty label falls
				// back to the column name.
				n[i] = label == null || label.isEmpty() ? meta.getColumnName(i + 1) : label;
				t[i] = meta.getColumnType(i + 1);
			}
			// names is set last because read uses it as the initialized flag; if the loop throws,
			// names stays null and types are never half-used.
			this.types = t;
			this.names = n;
		}

		/**
		 * 结果集行数事先未知
		 */
		@Override
		public int getTotalCount() {
			return -1;
		}

		@Override
		public void close() {
			ResultSet r = rs;
			Statement s = smt;
			// Fields are cleared before closing so later close or read calls do nothing further.
			rs = null;
			smt = null;
			DbUtil.close(r, s);
		}
	}
}
