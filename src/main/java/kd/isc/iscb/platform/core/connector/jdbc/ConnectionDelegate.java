/*
 * Wraps a JDBC Connection and forwards every method unchanged to the wrapped connection cn.
 * Results and SQLExceptions come straight from cn. A subclass changes behaviour by overriding only
 * the methods that differ and can call cn directly to reach the real connection.
 * JDBCConnectionProxy, for example, overrides close and isClosed so that pooled connections are
 * recycled instead of closed.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;

/**
 * JDBC 连接的包装：各方法转给被包装的连接 cn；具体的包装（连接池中的连接、当前苍穹库的连接）只覆盖与之不同的方法
 */
public class ConnectionDelegate implements Connection {

	/**
	 * The wrapped connection, fixed at construction; subclasses call it directly when they must
	 * bypass their own overrides.
	 */
	protected final Connection cn;

	/**
	 * cn is not checked, so a null argument fails only at the first forwarded call, with a
	 * NullPointerException.
	 */
	public ConnectionDelegate(Connection cn) {
		this.cn = cn;
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Statements are returned straight from cn without wrapping, so anything done at statement
		// level, such as SQL logging, has to be added by a subclass or caller.
		return cn.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String arg0) throws SQLException {
		return cn.prepareStatement(arg0);
	}

	@Override
	public CallableStatement prepareCall(String arg0) throws SQLException {
		return cn.prepareCall(arg0);
	}

	@Override
	public String nativeSQL(String arg0) throws SQLException {
		return cn.nativeSQL(arg0);
	}

	@Override
	public void setAutoCommit(boolean arg0) throws SQLException {
		// Changes cn's own mode; JDBCConnectionProxy.close reads this mode to decide whether to
		// roll back before recycling.
		cn.setAutoCommit(arg0);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return cn.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		// Commits cn's transaction directly; this wrapper keeps no transaction state of its own.
		cn.commit();
	}

	@Override
	public void rollback() throws SQLException {
		cn.rollback();
	}

	@Override
	public void close() throws SQLException {
		// Closes the real connection; a pooled wrapper must override this, or its connections
		// would leave the pool for good.
		cn.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports only cn's state; a subclass that closes logically without closing cn must
		// override this as well.
		return cn.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return cn.getMetaData();
	}

	@Override
	public void setReadOnly(boolean arg0) throws SQLException {
		cn.setReadOnly(arg0);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return cn.isReadOnly();
	}

	@Override
	public void setCatalog(String arg0) throws SQLException {
		cn.setCatalog(arg0);
	}

	@Override
	public String getCatalog() throws SQLException {
		return cn.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int arg0) throws SQLException {
		cn.setTransactionIsolation(arg0);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return cn.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return cn.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		cn.clearWarnings();
	}

	@Override
	public Statement createStatement(int arg0, int arg1) throws SQLException {
		return cn.createStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
		return cn.prepareStatement(arg0, arg1, arg2);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		return cn.prepareCall(arg0, arg1, arg2);
	}

	@Override
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
		return cn.getTypeMap();
	}

	@Override
	public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws SQLException {
		cn.setTypeMap(arg0);
	}

	@Override
	public void setHoldability(int arg0) throws SQLException {
		cn.setHoldability(arg0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return cn.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		// The Savepoint belongs to cn, so later rollback(Savepoint) and releaseSavepoint calls
		// forward it back to the same connection.
		return cn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String arg0) throws SQLException {
		return cn.setSavepoint(arg0);
	}

	@Override
	public void rollback(Savepoint arg0) throws SQLException {
		cn.rollback(arg0);
	}

	@Override
	public void releaseSavepoint(Savepoint arg0) throws SQLException {
		cn.releaseSavepoint(arg0);
	}

	@Override
	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		return cn.createStatement(arg0, arg1, arg2);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return cn.prepareStatement(arg0, arg1, arg2, arg3);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return cn.prepareCall(arg0, arg1, arg2, arg3);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		return cn.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		return cn.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		return cn.prepareStatement(arg0, arg1);
	}

	@Override
	public Clob createClob() throws SQLException {
		return cn.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return cn.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return cn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return cn.createSQLXML();
	}

	@Override
	public boolean isValid(int arg0) throws SQLException {
		return cn.isValid(arg0);
	}

	/**
	 * The narrower SQLClientInfoException that Connection declares for this method is kept here.
	 */
	@Override
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
		cn.setClientInfo(arg0, arg1);
	}

	@Override
	public void setClientInfo(java.util.Properties arg0) throws SQLClientInfoException {
		cn.setClientInfo(arg0);
	}

	@Override
	public String getClientInfo(String arg0) throws SQLException {
		return cn.getClientInfo(arg0);
	}

	@Override
	public java.util.Properties getClientInfo() throws SQLException {
		return cn.getClientInfo();
	}

	@Override
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
		return cn.createArrayOf(arg0, arg1);
	}

	@Override
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
		return cn.createStruct(arg0, arg1);
	}

	@Override
	public void setSchema(String arg0) throws SQLException {
		cn.setSchema(arg0);
	}

	@Override
	public String getSchema() throws SQLException {
		return cn.getSchema();
	}

	@Override
	public void abort(java.util.concurrent.Executor arg0) throws SQLException {
		// Aborts cn itself, bypassing any pooling logic a subclass adds to close.
		cn.abort(arg0);
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws SQLException {
		cn.setNetworkTimeout(arg0, arg1);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return cn.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		// Unwrapping is answered by cn alone, so this wrapper's own class is never returned here.
		return cn.unwrap(arg0);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		// Likewise answered by cn, so asking about this wrapper's class gives cn's answer.
		return cn.isWrapperFor(arg0);
	}
}
