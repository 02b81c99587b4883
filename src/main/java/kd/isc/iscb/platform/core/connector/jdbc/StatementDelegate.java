/*
 * Wraps a JDBC Statement and forwards every method unchanged to the wrapped statement st. The type
 * parameter S lets subclasses call methods of a narrower statement type through st without casts.
 * Subclasses override only what differs: PgStatement changes close and getConnection, and
 * IscPreparedStatement adds timing records around execution. ResultSets, warnings and generated
 * keys all come straight from st.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * JDBC 语句的包装：各方法转给被包装的语句 st；具体的包装（查询结果集的语句、记录执行的预编译语句）只覆盖与之不同的方法
 */
public class StatementDelegate<S extends Statement> implements Statement {

	/**
	 * The wrapped statement, fixed at construction and typed as S, so IscPreparedStatement can
	 * call PreparedStatement methods on it.
	 */
	protected final S st;

	/**
	 * st is not checked, so a null argument fails only at the first forwarded call.
	 */
	public StatementDelegate(S st) {
		this.st = st;
	}

	@Override
	public ResultSet executeQuery(String arg0) throws SQLException {
		// The ResultSet comes from st without wrapping, so closing it does not go through this
		// class.
		return st.executeQuery(arg0);
	}

	@Override
	public int executeUpdate(String arg0) throws SQLException {
		return st.executeUpdate(arg0);
	}

	@Override
	public void close() throws SQLException {
		// Closes only st; anything else tied to the statement, such as a connection opened just
		// for it, needs an override.
		st.close();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return st.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int arg0) throws SQLException {
		st.setMaxFieldSize(arg0);
	}

	@Override
	public int getMaxRows() throws SQLException {
		return st.getMaxRows();
	}

	@Override
	public void setMaxRows(int arg0) throws SQLException {
		st.setMaxRows(arg0);
	}

	@Override
	public void setEscapeProcessing(boolean arg0) throws SQLException {
		st.setEscapeProcessing(arg0);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return st.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int arg0) throws SQLException {
		st.setQueryTimeout(arg0);
	}

	@Override
	public void cancel() throws SQLException {
		st.cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return st.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		st.clearWarnings();
	}

	@Override
	public void setCursorName(String arg0) throws SQLException {
		st.setCursorName(arg0);
	}

	@Override
	public boolean execute(String arg0) throws SQLException {
		return st.execute(arg0);
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		// Returns st's current result, so it matches whatever the last forwarded execute produced.
		return st.getResultSet();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return st.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return st.getMoreResults();
	}

	@Override
	public void setFetchDirection(int arg0) throws SQLException {
		st.setFetchDirection(arg0);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return st.getFetchDirection();
	}

	@Override
	public void setFetchSize(int arg0) throws SQLException {
		st.setFetchSize(arg0);
	}

	@Override
	public int getFetchSize() throws SQLException {
		return st.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return st.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return st.getResultSetType();
	}

	@Override
	public void addBatch(String arg0) throws SQLException {
		// Batched SQL text is queued on st; executeBatch below runs that queue on st as well.
		st.addBatch(arg0);
	}

	@Override
	public void clearBatch() throws SQLException {
		st.clearBatch();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// Not timed here; IscPreparedStatement overrides this to record the batch under its SQL
		// text.
		return st.executeBatch();
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the connection st reports, which may be the underlying driver connection rather
		// than a wrapper; PgStatement overrides this to return its own connection.
		return st.getConnection();
	}

	@Override
	public boolean getMoreResults(int arg0) throws SQLException {
		return st.getMoreResults(arg0);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return st.getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String arg0, int arg1) throws SQLException {
		return st.executeUpdate(arg0, arg1);
	}

	@Override
	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		return st.executeUpdate(arg0, arg1);
	}

	@Override
	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		return st.executeUpdate(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0, int arg1) throws SQLException {
		return st.execute(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0, int[] arg1) throws SQLException {
		return st.execute(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0, String[] arg1) throws SQLException {
		return st.execute(arg0, arg1);
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return st.getResultSetHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reflects st's state only; an override of close that closes st keeps this consistent.
		return st.isClosed();
	}

	@Override
	public void setPoolable(boolean arg0) throws SQLException {
		st.setPoolable(arg0);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return st.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		st.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return st.isCloseOnCompletion();
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		// Unwrapping is answered by st alone, so this wrapper's own class is never returned.
		return st.unwrap(arg0);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return st.isWrapperFor(arg0);
	}
}
