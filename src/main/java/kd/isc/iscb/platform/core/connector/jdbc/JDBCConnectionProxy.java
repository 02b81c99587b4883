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

import kd.isc.iscb.util.db.DbUtil;

/**
 * 连接池中连接的代理：关闭时不真正关闭，而是归还连接池
 */
class JDBCConnectionProxy implements Connection {

	private final Connection impl;
	private final JDBCConnectionPool pool;
	private volatile boolean closed;

	JDBCConnectionProxy(Connection impl, JDBCConnectionPool pool) {
		this.impl = impl;
		this.pool = pool;
	}

	@Override
	public Statement createStatement() throws SQLException {
		return impl.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String arg0) throws SQLException {
		return impl.prepareStatement(arg0);
	}

	@Override
	public CallableStatement prepareCall(String arg0) throws SQLException {
		return impl.prepareCall(arg0);
	}

	@Override
	public String nativeSQL(String arg0) throws SQLException {
		return impl.nativeSQL(arg0);
	}

	@Override
	public void setAutoCommit(boolean arg0) throws SQLException {
		impl.setAutoCommit(arg0);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return impl.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		impl.commit();
	}

	@Override
	public void rollback() throws SQLException {
		impl.rollback();
	}

	@Override
	public void close() throws SQLException {
		if (closed) {
			return;
		}
		closed = true;
		// 未提交的事务回滚并恢复自动提交后再归还连接池，已失效的连接直接关闭
		try {
			if (impl.isClosed()) {
				return;
			}
			if (!impl.getAutoCommit()) {
				impl.rollback();
				impl.setAutoCommit(true);
			}
		} catch (SQLException e) {
			DbUtil.close(impl, false);
			return;
		}
		pool.recycle(impl);
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed || impl.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return impl.getMetaData();
	}

	@Override
	public void setReadOnly(boolean arg0) throws SQLException {
		impl.setReadOnly(arg0);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return impl.isReadOnly();
	}

	@Override
	public void setCatalog(String arg0) throws SQLException {
		impl.setCatalog(arg0);
	}

	@Override
	public String getCatalog() throws SQLException {
		return impl.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int arg0) throws SQLException {
		impl.setTransactionIsolation(arg0);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return impl.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return impl.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		impl.clearWarnings();
	}

	@Override
	public Statement createStatement(int arg0, int arg1) throws SQLException {
		return impl.createStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
		return impl.prepareStatement(arg0, arg1, arg2);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		return impl.prepareCall(arg0, arg1, arg2);
	}

	@Override
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
		return impl.getTypeMap();
	}

	@Override
	public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws SQLException {
		impl.setTypeMap(arg0);
	}

	@Override
	public void setHoldability(int arg0) throws SQLException {
		impl.setHoldability(arg0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return impl.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return impl.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String arg0) throws SQLException {
		return impl.setSavepoint(arg0);
	}

	@Override
	public void rollback(Savepoint arg0) throws SQLException {
		impl.rollback(arg0);
	}

	@Override
	public void releaseSavepoint(Savepoint arg0) throws SQLException {
		impl.releaseSavepoint(arg0);
	}

	@Override
	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		return impl.createStatement(arg0, arg1, arg2);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return impl.prepareStatement(arg0, arg1, arg2, arg3);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return impl.prepareCall(arg0, arg1, arg2, arg3);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		return impl.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		return impl.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		return impl.prepareStatement(arg0, arg1);
	}

	@Override
	public Clob createClob() throws SQLException {
		return impl.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return impl.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return impl.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return impl.createSQLXML();
	}

	@Override
	public boolean isValid(int arg0) throws SQLException {
		return impl.isValid(arg0);
	}

	@Override
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
		impl.setClientInfo(arg0, arg1);
	}

	@Override
	public void setClientInfo(java.util.Properties arg0) throws SQLClientInfoException {
		impl.setClientInfo(arg0);
	}

	@Override
	public String getClientInfo(String arg0) throws SQLException {
		return impl.getClientInfo(arg0);
	}

	@Override
	public java.util.Properties getClientInfo() throws SQLException {
		return impl.getClientInfo();
	}

	@Override
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
		return impl.createArrayOf(arg0, arg1);
	}

	@Override
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
		return impl.createStruct(arg0, arg1);
	}

	@Override
	public void setSchema(String arg0) throws SQLException {
		impl.setSchema(arg0);
	}

	@Override
	public String getSchema() throws SQLException {
		return impl.getSchema();
	}

	@Override
	public void abort(java.util.concurrent.Executor arg0) throws SQLException {
		impl.abort(arg0);
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws SQLException {
		impl.setNetworkTimeout(arg0, arg1);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return impl.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return impl.unwrap(arg0);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return impl.isWrapperFor(arg0);
	}
}
