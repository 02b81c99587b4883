/*
 * Presents a remote database as a java.sql.Connection built from dynamic proxies. The connection
 * hands out PreparedStatement proxies that record bound parameters and send each execution through
 * RemoteSystem.call. Query results come back whole, as column descriptions plus rows, wrapped in a
 * ResultSet proxy that converts values per column type. Transactions are only simulated: commit
 * does nothing remotely, and an update run with auto-commit off marks the connection dirty so a
 * later rollback throws. Methods a proxy does not handle throw SQLFeatureNotSupportedException.
 */
package kd.isc.iscb.util.connector.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 远程数据库连接（java.sql 接口的动态代理）：语句在远程连接器上执行，每条语句自动提交。
 * <ul>
 * <li>ExecuteQuery {sql, params, types} 返回 {columns: [{name, type, type_name, precision, scale}], rows: [[值...]]}</li>
 * <li>ExecuteUpdate {sql, params, types} 返回影响行数</li>
 * <li>ExecuteBatch {sql, batch, types} 返回各组的影响行数</li>
 * </ul>
 * 日期时间列的值为毫秒数或字符串，二进制列为 Base64。关闭自动提交后执行过更新时不能回滚。
 */
final class RemoteConnection implements InvocationHandler {

	private final RemoteContext ctx;
	private boolean closed;
	private boolean autoCommit = true;
	/**
	 * Set when an update ran while auto-commit was off; cleared by commit and by setAutoCommit.
	 */
	private boolean dirty;
	/**
	 * The proxy itself, kept so statements can return it from getConnection.
	 */
	private Connection self;

	private RemoteConnection(RemoteContext ctx) {
		this.ctx = ctx;
	}

	static Connection create(RemoteContext ctx) {
		RemoteConnection h = new RemoteConnection(ctx);
		h.self = (Connection) Proxy.newProxyInstance(RemoteConnection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, h);
		return h.self;
	}

	private static SQLException unsupported(Method m) {
		return new SQLFeatureNotSupportedException(m.getDeclaringClass().getSimpleName() + "." + m.getName());
	}

	/**
	 * Answers Object methods on a proxy locally: equality is identity, the hash is the identity
	 * hash, and toString is the handler's simple class name plus that hash.
	 */
	private static Object invokeObjectMethod(Object proxy, Method m, Object[] args, Object self) {
		switch (m.getName()) {
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		default:
			return self.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
		}
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		if (m.getDeclaringClass() == Object.class) {
			return invokeObjectMethod(proxy, m, args, this);
		}
		switch (m.getName()) {
		case "prepareStatement":
			checkOpen();
			// Only the SQL text is used; extra prepareStatement arguments such as result-set type
			// or generated-key flags are ignored.
			return RemoteStatement.create(this, (String) args[0]);
		case "createStatement":
			checkOpen();
			// A plain Statement gets null SQL, so it must be run through the execute methods that
			// take a SQL string.
			return RemoteStatement.create(this, null);
		case "getAutoCommit":
			return autoCommit;
		case "setAutoCommit":
			autoCommit = (Boolean) args[0];
			// Changing auto-commit clears dirty, as commit does, so a rollback after either
			// succeeds.
			dirty = false;
			return null;
		case "commit":
			dirty = false;
			return null;
		case "rollback":
			// Rollback succeeds only when no update has run since the last commit or auto-commit
			// change; nothing is undone remotely in either case.
			if (dirty) {
				throw new SQLException("远程连接的语句已自动提交，无法回滚。");
			}
			return null;
		case "close":
			closed = true;
			return null;
		case "isClosed":
			return closed;
		case "isValid":
			return !closed;
		case "isReadOnly":
			return false;
		case "setReadOnly":
		// Settings that have no remote effect are accepted and ignored.
		case "clearWarnings":
		case "setTransactionIsolation":
		case "setCatalog":
		case "setSchema":
			return null;
		case "getTransactionIsolation":
			// Reports no transaction support, consistent with per-statement auto-commit.
			return Connection.TRANSACTION_NONE;
		case "getCatalog":
		case "getSchema":
		case "getWarnings":
			return null;
		case "isWrapperFor":
			return false;
		default:
			throw unsupported(m);
		}
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("connection closed");
		}
	}

	/**
	 * Every remote call checks that the connection is open and turns runtime failures into
	 * SQLException with the original as cause, keeping callers on the JDBC exception path.
	 */
	Object call(String command, Object... keyValues) throws SQLException {
		checkOpen();
		try {
			return RemoteSystem.call(ctx, command, keyValues);
		} catch (RuntimeException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	void updated() {
		// Marks dirty only while auto-commit is off; in auto-commit mode nothing needs tracking.
		if (!autoCommit) {
			dirty = true;
		}
	}

	// ---------------------------------------------------------------- statement

	private static final class RemoteStatement implements InvocationHandler {
		private final RemoteConnection cn;
		private final String sql;
		/**
		 * TreeMaps keep parameters ordered by index, so values() lists them in placeholder order.
		 */
		private final Map<Integer, Object> params = new TreeMap<Integer, Object>();
		private final Map<Integer, Integer> types = new TreeMap<Integer, Integer>();
		private final List<Object[]> batch = new ArrayList<Object[]>();
		private ResultSet resultSet;
		/**
		 * -1 is the JDBC value for "no update count".
		 */
		private int updateCount = -1;
		private int fetchSize;
		private boolean closed;

		private RemoteStatement(RemoteConnection cn, String sql) {
			this.cn = cn;
			this.sql = sql;
		}

		static Statement create(RemoteConnection cn, String sql) {
			RemoteStatement h = new RemoteStatement(cn, sql);
			return (Statement) Proxy.newProxyInstance(RemoteConnection.class.getClassLoader(),
					new Class<?>[] { PreparedStatement.class }, h);
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getDeclaringClass() == Object.class) {
				return invokeObjectMethod(proxy, m, args, this);
			}
			String name = m.getName();
			// Any set method with an Integer first argument and at least one more argument binds a
			// parameter, except setFetchSize and setMaxRows.
			if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer
					&& !"setFetchSize".equals(name) && !"setMaxRows".equals(name)) {
				int index = (Integer) args[0];
				if ("setNull".equals(name)) {
					// setNull stores a null value with the SQL type it was given.
					params.put(index, null);
					types.put(index, (Integer) args[1]);
				} else {
					params.put(index, args[1]);
					// Uses the explicit target type of setObject(index, value, type) when given;
					// otherwise the type is inferred from the value, e.g. from the String in
					// setString(1, "a").
					types.put(index, "setObject".equals(name) && args.length > 2 && args[2] instanceof Integer
							? (Integer) args[2] : sqlTypeOf(args[1]));
				}
				return null;
			}
			switch (name) {
			case "clearParameters":
				params.clear();
				types.clear();
				return null;
			case "executeQuery":
				// With no SQL argument this is the prepared form and uses the statement's own SQL;
				// bound parameters are sent either way.
				return query(args == null ? sql : (String) args[0], values(), typeList());
			case "executeUpdate":
				return update(args == null ? sql : (String) args[0]);
			case "executeLargeUpdate":
				return (long) update(args == null ? sql : (String) args[0]);
			case "execute": {
				String s = args == null ? sql : (String) args[0];
				// Chooses query or update by the leading keyword: SELECT or WITH, in any case
				// after trimming, runs as a query and stores the result set; anything else runs as
				// an update and stores the count.
				if (s.trim().toLowerCase().startsWith("select") || s.trim().toLowerCase().startsWith("with")) {
					resultSet = query(s, values(), typeList());
					updateCount = -1;
					return true;
				}
				updateCount = update(s);
				resultSet = null;
				return false;
			}
			case "getResultSet":
				return resultSet;
			case "getUpdateCount":
				return updateCount;
			case "getMoreResults":
				// Each execution yields only one result, so moving on clears both.
				resultSet = null;
				updateCount = -1;
				return false;
			case "addBatch":
				if (args != null) {
					throw new SQLFeatureNotSupportedException("addBatch(String)");
				}
				// Snapshots the current parameters and types as one batch entry; the bound values
				// stay set for the next entry.
				batch.add(new Object[] { values(), typeList() });
				return null;
			case "clearBatch":
				batch.clear();
				return null;
			case "executeBatch":
				return executeBatch();
			case "setFetchSize":
				fetchSize = (Integer) args[0];
				return null;
			case "getFetchSize":
				return fetchSize;
			case "setMaxRows":
			case "setQueryTimeout":
			case "setEscapeProcessing":
			case "clearWarnings":
			case "setPoolable":
			case "setFetchDirection":
				return null;
			case "getWarnings":
				return null;
			case "getConnection":
				return cn.self;
			case "close":
				closed = true;
				return null;
			case "isClosed":
				return closed;
			case "isWrapperFor":
				return false;
			default:
				throw unsupported(m);
			}
		}

		private List<Object> values() {
			return new ArrayList<Object>(params.values());
		}

		private List<Integer> typeList() {
			return new ArrayList<Integer>(types.values());
		}

		private int update(String s) throws SQLException {
			Object n = cn.call("ExecuteUpdate", "sql", s, "params", values(), "types", typeList());
			// Each update goes through updated() so rollback can tell that work was already
			// committed remotely.
			cn.updated();
			// The count may come back as a number or as text, e.g. 3 or "3".
			return n instanceof Number ? ((Number) n).intValue() : Integer.parseInt(String.valueOf(n));
		}

		private int[] executeBatch() throws SQLException {
			if (batch.isEmpty()) {
				return new int[0];
			}
			List<Object> rows = new ArrayList<Object>(batch.size());
			for (Object[] item : batch) {
				rows.add(item[0]);
			}
			// The first entry's types are sent for the whole batch.
			Object batchTypes = batch.get(0)[1];
			// The batch is cleared before the remote call, so a failed batch is not resent by a
			// later executeBatch.
			batch.clear();
			List<?> result = RemoteSystem.list(cn.call("ExecuteBatch", "sql", sql, "batch", rows, "types", batchTypes));
			cn.updated();
			int[] counts = new int[result.size()];
			for (int i = 0; i < counts.length; i++) {
				// Each element of the remote result must be numeric; the array length follows the
				// remote result.
				counts[i] = ((Number) result.get(i)).intValue();
			}
			return counts;
		}

		private ResultSet query(String s, List<Object> values, List<Integer> typeList) throws SQLException {
			Map<String, Object> result = RemoteSystem.map(cn.call("ExecuteQuery", "sql", s, "params", values, "types",
					typeList));
			List<Map<String, Object>> columns = RemoteSystem.list(result.get("columns"));
			List<List<Object>> rows = RemoteSystem.list(result.get("rows"));
			return RemoteResultSet.create(columns, rows);
		}

		private static int sqlTypeOf(Object v) {
			return kd.isc.iscb.util.db.DataTypeUtil.getSqlType(v);
		}
	}

	// ---------------------------------------------------------------- result set

	private static final class RemoteResultSet implements InvocationHandler {
		private final List<Map<String, Object>> columns;
		private final List<List<Object>> rows;
		private final int[] types;
		private int row = -1;
		private boolean wasNull;
		private boolean closed;

		private RemoteResultSet(List<Map<String, Object>> columns, List<List<Object>> rows) {
			this.columns = columns;
			// Null rows become an empty list, so next() returns false at once.
			this.rows = rows == null ? Collections.<List<Object>> emptyList() : rows;
			this.types = new int[columns.size()];
			for (int i = 0; i < types.length; i++) {
				types[i] = localType(columns.get(i).get("type"));
			}
		}

		/** CLOB/BLOB 的值已整体传回，对本地按 LONGVARCHAR/LONGVARBINARY 报告 */
		private static int localType(Object type) {
			// A missing or non-numeric type is taken as VARCHAR.
			int t = type instanceof Number ? ((Number) type).intValue() : Types.VARCHAR;
			if (t == Types.CLOB || t == Types.NCLOB || t == Types.SQLXML) {
				return Types.LONGVARCHAR;
			}
			return t == Types.BLOB ? Types.LONGVARBINARY : t;
		}

		static ResultSet create(List<Map<String, Object>> columns, List<List<Object>> rows) {
			return (ResultSet) Proxy.newProxyInstance(RemoteConnection.class.getClassLoader(),
					new Class<?>[] { ResultSet.class }, new RemoteResultSet(columns, rows));
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getDeclaringClass() == Object.class) {
				return invokeObjectMethod(proxy, m, args, this);
			}
			String name = m.getName();
			switch (name) {
			case "next":
				// row starts at -1 before the first next(); past the end it is pinned to
				// rows.size(), so getters then fail with "no current row".
				if (row + 1 < rows.size()) {
					row++;
					return true;
				}
				row = rows.size();
				return false;
			case "close":
				closed = true;
				return null;
			case "isClosed":
				return closed;
			case "wasNull":
				return wasNull;
			case "getMetaData":
				return metaData();
			case "findColumn":
				return findColumn((String) args[0]);
			case "getFetchSize":
				return 0;
			case "setFetchSize":
			case "clearWarnings":
				return null;
			case "getWarnings":
			case "getStatement":
				return null;
			case "isWrapperFor":
				return false;
			default:
				if (name.startsWith("get") && args != null && args.length >= 1) {
					// Any other getXxx call with a column label or a 1-based index is read through
					// get; labels are resolved by findColumn.
					int index = args[0] instanceof String ? findColumn((String) args[0]) : (Integer) args[0];
					return get(name, index);
				}
				throw unsupported(m);
			}
		}

		private int findColumn(String label) throws SQLException {
			for (int i = 0; i < columns.size(); i++) {
				// Labels match column names case-insensitively and the first match wins, giving a
				// 1-based index.
				if (label.equalsIgnoreCase(String.valueOf(columns.get(i).get("name")))) {
					return i + 1;
				}
			}
			throw new SQLException("column not found: " + label);
		}

		private Object get(String getter, int index) throws SQLException {
			if (row < 0 || row >= rows.size()) {
				throw new SQLException("no current row");
			}
			// JDBC indexes are 1-based, list positions 0-based.
			Object v = rows.get(row).get(index - 1);
			// wasNull reflects the raw value before conversion.
			wasNull = v == null;
			// Values are normalized by column type first, then converted by the getter; e.g. a
			// DECIMAL "12.50" becomes BigDecimal 12.50 and getInt returns 12.
			v = toLocal(v, types[index - 1]);
			switch (getter) {
			case "getString":
			case "getNString":
				return v == null ? null : v.toString();
			case "getInt":
				// Primitive getters return zero for SQL NULL, so callers check wasNull to tell the
				// two apart.
				return v == null ? 0 : ((Number) number(v)).intValue();
			case "getLong":
				return v == null ? 0L : ((Number) number(v)).longValue();
			case "getShort":
				return v == null ? (short) 0 : ((Number) number(v)).shortValue();
			case "getByte":
				return v == null ? (byte) 0 : ((Number) number(v)).byteValue();
			case "getDouble":
				return v == null ? 0d : ((Number) number(v)).doubleValue();
			case "getFloat":
				return v == null ? 0f : ((Number) number(v)).floatValue();
			case "getBigDecimal":
				return v == null ? null : number(v);
			case "getBoolean":
				// True for Boolean true, "true" in any case, or a non-zero number; e.g. 1 gives
				// true and "0" gives false.
				return v != null && (Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(v.toString())
						|| v instanceof Number && ((Number) v).intValue() != 0);
			case "getTimestamp":
				return v == null ? null : toTimestamp(v);
			case "getDate":
				return v == null ? null : new java.sql.Date(toTimestamp(v).getTime());
			case "getTime":
				return v == null ? null : new java.sql.Time(toTimestamp(v).getTime());
			case "getBytes":
				return v == null ? null : v instanceof byte[] ? v : Base64.getDecoder().decode(v.toString());
			case "getObject":
				return v;
			default:
				throw new SQLFeatureNotSupportedException("ResultSet." + getter);
			}
		}

		private static Object toLocal(Object v, int type) {
			if (v == null) {
				return null;
			}
			switch (type) {
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
			case Types.TIME:
				return toTimestamp(v);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return v instanceof String ? Base64.getDecoder().decode((String) v) : v;
			case Types.DECIMAL:
			case Types.NUMERIC:
				return number(v);
			default:
				return v;
			}
		}

		private static BigDecimal number(Object v) {
			if (v instanceof BigDecimal) {
				return (BigDecimal) v;
			}
			// Other values are parsed from their trimmed text, e.g. a Long 5 or the string " 3.20
			// ".
			return new BigDecimal(v.toString().trim());
		}

		private static Timestamp toTimestamp(Object v) {
			if (v instanceof Timestamp) {
				return (Timestamp) v;
			}
			if (v instanceof java.util.Date) {
				return new Timestamp(((java.util.Date) v).getTime());
			}
			// Numbers are taken as epoch milliseconds.
			if (v instanceof Number) {
				return new Timestamp(((Number) v).longValue());
			}
			// Turns ISO 'T' into a space; text with ':' but no '-' is a time of day on the epoch
			// date, a 10-character value is a date at midnight, and the result must fit
			// Timestamp.valueOf's form or that call throws IllegalArgumentException.
			String s = v.toString().trim().replace('T', ' ');
			if (s.indexOf('-') < 0 && s.indexOf(':') > 0) {
				s = "1970-01-01 " + s;
			} else if (s.length() == 10) {
				s += " 00:00:00";
			}
			return Timestamp.valueOf(s);
		}

		private ResultSetMetaData metaData() {
			return (ResultSetMetaData) Proxy.newProxyInstance(RemoteConnection.class.getClassLoader(),
					new Class<?>[] { ResultSetMetaData.class }, new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
							if (m.getDeclaringClass() == Object.class) {
								return invokeObjectMethod(proxy, m, args, this);
							}
							if ("getColumnCount".equals(m.getName())) {
								return columns.size();
							}
							if ("isWrapperFor".equals(m.getName())) {
								return false;
							}
							// Every other metadata method needs a 1-based column index as its
							// first argument.
							if (args == null || !(args[0] instanceof Integer)) {
								throw unsupported(m);
							}
							int i = (Integer) args[0] - 1;
							Map<String, Object> c = columns.get(i);
							switch (m.getName()) {
							case "getColumnLabel":
							case "getColumnName":
								return String.valueOf(c.get("name"));
							case "getColumnType":
								return types[i];
							case "getColumnTypeName":
								return c.get("type_name") == null ? "" : c.get("type_name").toString();
							case "getPrecision":
								return intOf(c.get("precision"));
							case "getScale":
								return intOf(c.get("scale"));
							case "isNullable":
								return ResultSetMetaData.columnNullableUnknown;
							case "getTableName":
							case "getSchemaName":
							case "getCatalogName":
								return "";
							default:
								throw unsupported(m);
							}
						}
					});
		}

		private static int intOf(Object v) {
			// A missing or non-numeric precision or scale reads as 0.
			return v instanceof Number ? ((Number) v).intValue() : 0;
		}
	}
}
