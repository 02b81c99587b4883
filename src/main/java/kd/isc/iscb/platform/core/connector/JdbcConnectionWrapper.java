/*
 * Adapts a raw JDBC Connection to the platform's ConnectionWrapper contract while also exposing it
 * as a java.sql.Connection. The query, update, batch and count calls run through DbUtil on the
 * held connection, and all but the count are bracketed by SqlLogItem start and end records tagged
 * with a description built from the link config. Table metadata, quoting, SQL limiting and row
 * classification are handed to the JdbcConnectionFactory, with this wrapper passed in. Runtime
 * failures go through the base class's rewriteAndReturn before being thrown. Statements made
 * through the Connection API are wrapped in a dynamic proxy that sends thrown errors through
 * rewrite, and prepared statements are also wrapped in IscPreparedStatement.
 */
package kd.isc.iscb.platform.core.connector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.jdbc.proxy.IscPreparedStatement;
import kd.isc.iscb.platform.core.connector.trace.SqlLogItem;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class JdbcConnectionWrapper extends ConnectionWrapper implements Connection {

	/**
	 * The delegate for every JDBC call. close sets it to null, and isClosed then reports true
	 * without touching the driver.
	 */
	private Connection impl;

	/**
	 * Returned by supportsExecuteCount. It stays true unless the four-argument constructor passes
	 * false.
	 */
	private boolean supportsReaderCount = true;

	public JdbcConnectionWrapper(Connection impl, JdbcConnectionFactory factory,	DynamicObject cfg) {
		super(factory, cfg);
		this.impl = impl;
	}

	/**
	 * Same as the three-argument constructor, but lets the caller state whether executeCount is
	 * supported on this link.
	 */
	public JdbcConnectionWrapper(Connection impl, JdbcConnectionFactory factory, DynamicObject cfg, boolean supportsReaderCount) {
		super(factory, cfg);
		this.impl = impl;
		this.supportsReaderCount = supportsReaderCount;
	}

	/**
	 * 查询连接说明
	 */
	private String getConnDesc() {
		// For a config with name "Orders" and number "ORD01" the result is "conn_type :
		// <type>\r\nconn_desc : Orders(ORD01)\r\n". When name and number are equal, only the name
		// is written.
		StringBuilder sb = new StringBuilder();
		DynamicObject cfg = getConfig();
		if (cfg != null) {
			String type = D.s(cfg.get("database_type"));
			sb.append("conn_type : ").append(type).append("\r\n");
			String linkName = D.s(cfg.get("name"));
			String linkNumber = D.s(cfg.get("number"));
			sb.append("conn_desc : ");
			if (!Objects.equals(linkName, linkNumber)) {
				sb.append(linkName).append('(').append(linkNumber).append(')');
			} else {
				sb.append(linkName);
			}
		}
		// This line break is appended even when there is no config, so a null config gives just
		// "\r\n".
		sb.append("\r\n");
		return sb.toString();
	}

	@Override
	public boolean supportsExecuteCount() {
		return this.supportsReaderCount;
	}

	public JdbcConnectionFactory getJdbcConnectionFactory() {
		return (JdbcConnectionFactory) super.getFactory();
	}

	@Override
	public void close() {
		// The connection is released through ConnectorUtil and then dropped, so a later isClosed
		// returns true. The setAutoCommit null check below also relies on this.
		ConnectorUtil.close(impl);
		impl = null;
	}

	@Override
	public boolean supportsTransaction() {
		try {
			return getJdbcConnectionFactory().supportsTransaction();
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Pair<ResultSet, Statement> executeQuery2(String sql, List<Object> values, List<Integer> types) {
		// Like executeQuery, but it returns the raw ResultSet together with the Statement that
		// produced it instead of a DataRow reader.
		ensureFluidControl();
		// The record is opened before the SQL runs, so the logged time includes the driver's
		// execution.
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(), sql);
		try {
			Pair<ResultSet, Statement> pair = DbUtil.executeQuery2(impl, sql, values, types, 300);
			// A success closes the record without an error. The catch branch closes it with the
			// exception, so each started record is ended exactly once.
			SqlLogItem.endRecord(sqlLogItem);
			return pair;
		} catch (RuntimeException e) {
			SqlLogItem.endRecord(sqlLogItem, e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(), sql);
		try {
			// The reader is returned still open. The log record is closed once the reader has been
			// built, not when reading finishes.
			ObjectReader<DataRow> reader = DbUtil.executeQuery(impl, sql, values, types, 300);
			SqlLogItem.endRecord(sqlLogItem);
			return reader;
		} catch (RuntimeException e) {
			SqlLogItem.endRecord(sqlLogItem, e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public int executeUpdate(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(), sql);
		try {
			int i = DbUtil.executeUpdate(impl, sql, values, types);
			SqlLogItem.endRecord(sqlLogItem);
			return i;
		} catch (RuntimeException e) {
			SqlLogItem.endRecord(sqlLogItem, e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public int[] executeBatch(String sql, List<List<Object>> batch, List<Integer> types) {
		ensureFluidControl();
		SqlLogItem sqlLogItem = SqlLogItem.startRecord(getConnDesc(), sql);
		try {
			// Each inner list of batch is one parameter row. The returned array holds one update
			// count per row, as produced by DbUtil.
			int[] ints = DbUtil.executeBatch(impl, sql, batch, types);
			SqlLogItem.endRecord(sqlLogItem);
			return ints;
		} catch (RuntimeException e) {
			SqlLogItem.endRecord(sqlLogItem, e);
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public long executeCount(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		try {
			// This is the only execute method here that opens no SqlLogItem record, so counts do
			// not show up in the SQL trace.
			return DbUtil.executeCount(impl, sql, values, types);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public List<Map<String, Object>> getProperties(String sql) {
		try {
			// The factory builds a top-SQL form of the query with limit 0, and ViewUtil reads the
			// column properties by running that form on the raw connection.
			String topSql = getJdbcConnectionFactory().topSQL(this, sql, 0);
			return ViewUtil.getProperties(impl, topSql);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Table getTable(String table_name) {
		try {
			return getJdbcConnectionFactory().getTable(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Map<String, Index> getIndexInfo(String table_name) {
		try {
			return getJdbcConnectionFactory().getIndexInfo(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Map<String, Object> getTableInfo(String table_name) {
		try {
			return getJdbcConnectionFactory().getTableInfo(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public char getQuot() {
		try {
			return getJdbcConnectionFactory().getQuot();
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public String topSQL(String sql, int limit) {
		try {
			return getJdbcConnectionFactory().topSQL(this, sql, limit);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public void classify(Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		try {
			// The factory fills the caller-supplied for_insert and for_update lists from rows,
			// matching on judgeFields. This method only passes them through.
			getJdbcConnectionFactory().classify(this, table, rows, judgeFields, for_insert, for_update);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public final void commit() {
		// The factory decides whether transactions are supported. When they are not, commit fails
		// with UnsupportedOperationException instead of calling the driver.
		if (supportsTransaction()) {
			try {
				impl.commit();
			} catch (SQLException e) {
				// The driver's SQLException is wrapped as a commit-failure DatabaseError and then
				// passed through rewriteAndReturn, like the other runtime failures.
				throw rewriteAndReturn(DatabaseError.TRANS_COMMIT_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final void rollback() {
		if (supportsTransaction()) {
			try {
				impl.rollback();
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_ROLLBACK_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final void rollback(Savepoint savepoint) {
		if (supportsTransaction()) {
			try {
				impl.rollback(savepoint);
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_ROLLBACK_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final void setAutoCommit(boolean autoCommit) {
		if (supportsTransaction()) {
			try {
				// After close has nulled the delegate, this call does nothing instead of failing,
				// as long as transactions are supported.
				if (impl != null) {
					impl.setAutoCommit(autoCommit);
				}
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_MODE_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final boolean getAutoCommit() {
		if (supportsTransaction()) {
			try {
				return impl.getAutoCommit();
			} catch (SQLException e) {
				throw rewriteAndReturn(D.e(e));
			}
		}
		// Without transaction support the connection is reported as auto-commit, and the driver is
		// not asked.
		return true;
	}

	@Override
	public final Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return impl.createArrayOf(typeName, elements);
	}

	@Override
	public final void clearWarnings() throws SQLException {
		impl.clearWarnings();
	}

	@Override
	public final Blob createBlob() throws SQLException {
		return impl.createBlob();
	}

	@Override
	public final Clob createClob() throws SQLException {
		return impl.createClob();
	}

	@Override
	public final NClob createNClob() throws SQLException {
		return impl.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return impl.createSQLXML();
	}

	@Override
	public final Statement createStatement() throws SQLException {
		// The driver's statement is returned behind the error-rewriting proxy from wrap, not
		// directly.
		ensureFluidControl();
		return wrap(impl.createStatement());
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		ensureFluidControl();
		return wrap(impl.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency,	int resultSetHoldability) throws SQLException {
		ensureFluidControl();
		return wrap(impl.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public final Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return impl.createStruct(typeName, attributes);
	}

	@Override
	public final String getCatalog() throws SQLException {
		return impl.getCatalog();
	}

	@Override
	public final Properties getClientInfo() throws SQLException {
		return impl.getClientInfo();
	}

	@Override
	public final String getClientInfo(String name) throws SQLException {
		return impl.getClientInfo(name);
	}

	@Override
	public final int getHoldability() throws SQLException {
		return impl.getHoldability();
	}

	@Override
	public final DatabaseMetaData getMetaData() throws SQLException {
		return impl.getMetaData();
	}

	@Override
	public final int getTransactionIsolation() throws SQLException {
		return impl.getTransactionIsolation();
	}

	@Override
	public final Map<String, Class<?>> getTypeMap() throws SQLException {
		return impl.getTypeMap();
	}

	@Override
	public final SQLWarning getWarnings() throws SQLException {
		return impl.getWarnings();
	}

	@Override
	public final boolean isClosed() throws SQLException {
		// The null check covers a wrapper that has already been closed, because close drops the
		// delegate.
		return impl == null || impl.isClosed();
	}

	@Override
	public final boolean isReadOnly() throws SQLException {
		return impl.isReadOnly();
	}

	@Override
	public final boolean isValid(int timeout) throws SQLException {
		return impl.isValid(timeout);
	}

	@Override
	public final String nativeSQL(String sql) throws SQLException {
		return impl.nativeSQL(sql);
	}

	@Override
	public final CallableStatement prepareCall(String sql) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareCall(sql));
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType,	int resultSetConcurrency) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareCall(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType,	int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql));
		// Two layers: the proxy rewrites errors thrown by the driver's statement, and
		// IscPreparedStatement receives the SQL text and this connection's description.
		return new IscPreparedStatement(wrap, sql, this.getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, autoGeneratedKeys));
		return new IscPreparedStatement(wrap, sql, this.getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, columnIndexes));
		return new IscPreparedStatement(wrap, sql, this.getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, columnNames));
		return new IscPreparedStatement(wrap, sql, this.getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType,	int resultSetConcurrency) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, resultSetType, resultSetConcurrency));
		return new IscPreparedStatement(wrap, sql, this.getConnDesc());
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType,	int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		ensureFluidControl();
		PreparedStatement wrap = wrap(impl.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
		return new IscPreparedStatement(wrap, sql, this.getConnDesc());
	}

	@Override
	public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
		impl.releaseSavepoint(savepoint);
	}

	@Override
	public final void setCatalog(String catalog) throws SQLException {
		// Always throws and never reaches the driver, so the catalog of this connection cannot be
		// changed through the wrapper.
		throw new UnsupportedOperationException("Unsupported - catalog");
	}

	@Override
	public final void setClientInfo(Properties properties) throws SQLClientInfoException {
		impl.setClientInfo(properties);
	}

	@Override
	public final void setClientInfo(String name, String value) throws SQLClientInfoException {
		impl.setClientInfo(name, value);
	}

	@Override
	public final void setHoldability(int holdability) throws SQLException {
		impl.setHoldability(holdability);
	}

	@Override
	public final void setReadOnly(boolean readOnly) throws SQLException {
		impl.setReadOnly(readOnly);
	}

	@Override
	public final Savepoint setSavepoint() throws SQLException {
		return impl.setSavepoint();
	}

	@Override
	public final Savepoint setSavepoint(String name) throws SQLException {
		return impl.setSavepoint(name);
	}

	@Override
	public final void setTransactionIsolation(int level) throws SQLException {
		impl.setTransactionIsolation(level);
	}

	@Override
	public final void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		impl.setTypeMap(map);
	}

	@Override
	public final boolean isWrapperFor(Class<?> iface) throws SQLException {
		return impl.isWrapperFor(iface);
	}

	@Override
	public final <T> T unwrap(Class<T> iface) throws SQLException {
		return impl.unwrap(iface);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		impl.abort(executor);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return impl.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return impl.getSchema();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		impl.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		impl.setSchema(schema);
	}

	/**
	 * Builds a java.lang.reflect.Proxy over the interfaces that ReflectionUtil finds on the
	 * target. Each call is forwarded reflectively to the target, so callers see the driver's
	 * behaviour with only the exception path changed.
	 */
	private final <E> E wrap(E impl) {
		// A null from the driver is returned as null rather than proxied.
		if (impl == null) {
			return null;
		}
		final Class<?>[] interfaces = ReflectionUtil.getInterfaces(impl);
		return (E) Proxy.newProxyInstance(
				impl.getClass().getClassLoader(),
				interfaces,
				new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, Method method, Object[] args)
							throws Throwable {
						try {
							return method.invoke(impl, args);
						} catch (Exception e) {
							Throwable cause = e;
							// Reflection wraps the target's exception in
							// InvocationTargetException, and a checked exception thrown by a proxy
							// can arrive as UndeclaredThrowableException. The loop peels both
							// layers, so InvocationTargetException(SQLException) is rethrown as
							// the SQLException itself.
							while (cause instanceof InvocationTargetException
									|| cause instanceof UndeclaredThrowableException) {
								cause = cause.getCause();
							}
							// The unwrapped cause is passed to the base class's rewrite and then
							// thrown as that same object.
							rewrite(cause);
							throw cause;
						}
					}

				});
	}

}
