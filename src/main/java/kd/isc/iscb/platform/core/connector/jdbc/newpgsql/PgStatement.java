package kd.isc.iscb.platform.core.connector.jdbc.newpgsql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * 查询结果集使用的语句：关闭时一并恢复自动提交并关闭专为本次查询打开的连接
 */
class PgStatement implements Statement {

	private final Connection cn;
	private final Statement smt;

	PgStatement(Connection cn, Statement smt) {
		this.cn = cn;
		this.smt = smt;
	}

	@Override
	public ResultSet executeQuery(String arg0) throws SQLException {
		return smt.executeQuery(arg0);
	}

	@Override
	public int executeUpdate(String arg0) throws SQLException {
		return smt.executeUpdate(arg0);
	}

	@Override
	public void close() throws SQLException {
		PgUtil.closePgStatementAndConnection(smt, cn);
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return smt.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int arg0) throws SQLException {
		smt.setMaxFieldSize(arg0);
	}

	@Override
	public int getMaxRows() throws SQLException {
		return smt.getMaxRows();
	}

	@Override
	public void setMaxRows(int arg0) throws SQLException {
		smt.setMaxRows(arg0);
	}

	@Override
	public void setEscapeProcessing(boolean arg0) throws SQLException {
		smt.setEscapeProcessing(arg0);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return smt.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int arg0) throws SQLException {
		smt.setQueryTimeout(arg0);
	}

	@Override
	public void cancel() throws SQLException {
		smt.cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return smt.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		smt.clearWarnings();
	}

	@Override
	public void setCursorName(String arg0) throws SQLException {
		smt.setCursorName(arg0);
	}

	@Override
	public boolean execute(String arg0) throws SQLException {
		return smt.execute(arg0);
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return smt.getResultSet();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return smt.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return smt.getMoreResults();
	}

	@Override
	public void setFetchDirection(int arg0) throws SQLException {
		smt.setFetchDirection(arg0);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return smt.getFetchDirection();
	}

	@Override
	public void setFetchSize(int arg0) throws SQLException {
		smt.setFetchSize(arg0);
	}

	@Override
	public int getFetchSize() throws SQLException {
		return smt.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return smt.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return smt.getResultSetType();
	}

	@Override
	public void addBatch(String arg0) throws SQLException {
		smt.addBatch(arg0);
	}

	@Override
	public void clearBatch() throws SQLException {
		smt.clearBatch();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		return smt.executeBatch();
	}

	@Override
	public Connection getConnection() throws SQLException {
		return cn;
	}

	@Override
	public boolean getMoreResults(int arg0) throws SQLException {
		return smt.getMoreResults(arg0);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return smt.getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String arg0, int arg1) throws SQLException {
		return smt.executeUpdate(arg0, arg1);
	}

	@Override
	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		return smt.executeUpdate(arg0, arg1);
	}

	@Override
	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		return smt.executeUpdate(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0, int arg1) throws SQLException {
		return smt.execute(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0, int[] arg1) throws SQLException {
		return smt.execute(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0, String[] arg1) throws SQLException {
		return smt.execute(arg0, arg1);
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return smt.getResultSetHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return smt.isClosed();
	}

	@Override
	public void setPoolable(boolean arg0) throws SQLException {
		smt.setPoolable(arg0);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return smt.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		smt.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return smt.isCloseOnCompletion();
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return smt.unwrap(arg0);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return smt.isWrapperFor(arg0);
	}
}
