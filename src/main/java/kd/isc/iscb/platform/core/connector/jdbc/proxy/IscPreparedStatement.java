package kd.isc.iscb.platform.core.connector.jdbc.proxy;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

import kd.isc.iscb.platform.core.connector.trace.SqlLogItem;

/**
 * 预编译语句的包装：执行SQL时在调试日志中记录SQL及耗时
 */
public class IscPreparedStatement implements PreparedStatement {

	private final PreparedStatement ps;
	private final String sql;
	private final String connDesc;

	public IscPreparedStatement(PreparedStatement ps, String sql, String connDesc) {
		this.ps = ps;
		this.sql = sql;
		this.connDesc = connDesc;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return logged(sql, () -> ps.executeQuery());
	}

	@Override
	public int executeUpdate() throws SQLException {
		return logged(sql, () -> ps.executeUpdate());
	}

	@Override
	public void setNull(int arg0, int arg1) throws SQLException {
		ps.setNull(arg0, arg1);
	}

	@Override
	public void setBoolean(int arg0, boolean arg1) throws SQLException {
		ps.setBoolean(arg0, arg1);
	}

	@Override
	public void setByte(int arg0, byte arg1) throws SQLException {
		ps.setByte(arg0, arg1);
	}

	@Override
	public void setShort(int arg0, short arg1) throws SQLException {
		ps.setShort(arg0, arg1);
	}

	@Override
	public void setInt(int arg0, int arg1) throws SQLException {
		ps.setInt(arg0, arg1);
	}

	@Override
	public void setLong(int arg0, long arg1) throws SQLException {
		ps.setLong(arg0, arg1);
	}

	@Override
	public void setFloat(int arg0, float arg1) throws SQLException {
		ps.setFloat(arg0, arg1);
	}

	@Override
	public void setDouble(int arg0, double arg1) throws SQLException {
		ps.setDouble(arg0, arg1);
	}

	@Override
	public void setBigDecimal(int arg0, java.math.BigDecimal arg1) throws SQLException {
		ps.setBigDecimal(arg0, arg1);
	}

	@Override
	public void setString(int arg0, String arg1) throws SQLException {
		ps.setString(arg0, arg1);
	}

	@Override
	public void setBytes(int arg0, byte[] arg1) throws SQLException {
		ps.setBytes(arg0, arg1);
	}

	@Override
	public void setDate(int arg0, Date arg1) throws SQLException {
		ps.setDate(arg0, arg1);
	}

	@Override
	public void setTime(int arg0, Time arg1) throws SQLException {
		ps.setTime(arg0, arg1);
	}

	@Override
	public void setTimestamp(int arg0, Timestamp arg1) throws SQLException {
		ps.setTimestamp(arg0, arg1);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		ps.setAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void setUnicodeStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		ps.setUnicodeStream(arg0, arg1, arg2);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		ps.setBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void clearParameters() throws SQLException {
		ps.clearParameters();
	}

	@Override
	public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
		ps.setObject(arg0, arg1, arg2);
	}

	@Override
	public void setObject(int arg0, Object arg1) throws SQLException {
		ps.setObject(arg0, arg1);
	}

	@Override
	public boolean execute() throws SQLException {
		return logged(sql, () -> ps.execute());
	}

	@Override
	public void addBatch() throws SQLException {
		ps.addBatch();
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException {
		ps.setCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setRef(int arg0, Ref arg1) throws SQLException {
		ps.setRef(arg0, arg1);
	}

	@Override
	public void setBlob(int arg0, Blob arg1) throws SQLException {
		ps.setBlob(arg0, arg1);
	}

	@Override
	public void setClob(int arg0, Clob arg1) throws SQLException {
		ps.setClob(arg0, arg1);
	}

	@Override
	public void setArray(int arg0, Array arg1) throws SQLException {
		ps.setArray(arg0, arg1);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return ps.getMetaData();
	}

	@Override
	public void setDate(int arg0, Date arg1, java.util.Calendar arg2) throws SQLException {
		ps.setDate(arg0, arg1, arg2);
	}

	@Override
	public void setTime(int arg0, Time arg1, java.util.Calendar arg2) throws SQLException {
		ps.setTime(arg0, arg1, arg2);
	}

	@Override
	public void setTimestamp(int arg0, Timestamp arg1, java.util.Calendar arg2) throws SQLException {
		ps.setTimestamp(arg0, arg1, arg2);
	}

	@Override
	public void setNull(int arg0, int arg1, String arg2) throws SQLException {
		ps.setNull(arg0, arg1, arg2);
	}

	@Override
	public void setURL(int arg0, java.net.URL arg1) throws SQLException {
		ps.setURL(arg0, arg1);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return ps.getParameterMetaData();
	}

	@Override
	public void setRowId(int arg0, RowId arg1) throws SQLException {
		ps.setRowId(arg0, arg1);
	}

	@Override
	public void setNString(int arg0, String arg1) throws SQLException {
		ps.setNString(arg0, arg1);
	}

	@Override
	public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		ps.setNCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setNClob(int arg0, NClob arg1) throws SQLException {
		ps.setNClob(arg0, arg1);
	}

	@Override
	public void setClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		ps.setClob(arg0, arg1, arg2);
	}

	@Override
	public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		ps.setBlob(arg0, arg1, arg2);
	}

	@Override
	public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		ps.setNClob(arg0, arg1, arg2);
	}

	@Override
	public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
		ps.setSQLXML(arg0, arg1);
	}

	@Override
	public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
		ps.setObject(arg0, arg1, arg2, arg3);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		ps.setAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		ps.setBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		ps.setCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException {
		ps.setAsciiStream(arg0, arg1);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException {
		ps.setBinaryStream(arg0, arg1);
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
		ps.setCharacterStream(arg0, arg1);
	}

	@Override
	public void setNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
		ps.setNCharacterStream(arg0, arg1);
	}

	@Override
	public void setClob(int arg0, java.io.Reader arg1) throws SQLException {
		ps.setClob(arg0, arg1);
	}

	@Override
	public void setBlob(int arg0, java.io.InputStream arg1) throws SQLException {
		ps.setBlob(arg0, arg1);
	}

	@Override
	public void setNClob(int arg0, java.io.Reader arg1) throws SQLException {
		ps.setNClob(arg0, arg1);
	}

	@Override
	public ResultSet executeQuery(String arg0) throws SQLException {
		return logged(arg0, () -> ps.executeQuery(arg0));
	}

	@Override
	public int executeUpdate(String arg0) throws SQLException {
		return logged(arg0, () -> ps.executeUpdate(arg0));
	}

	@Override
	public void close() throws SQLException {
		ps.close();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return ps.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int arg0) throws SQLException {
		ps.setMaxFieldSize(arg0);
	}

	@Override
	public int getMaxRows() throws SQLException {
		return ps.getMaxRows();
	}

	@Override
	public void setMaxRows(int arg0) throws SQLException {
		ps.setMaxRows(arg0);
	}

	@Override
	public void setEscapeProcessing(boolean arg0) throws SQLException {
		ps.setEscapeProcessing(arg0);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return ps.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int arg0) throws SQLException {
		ps.setQueryTimeout(arg0);
	}

	@Override
	public void cancel() throws SQLException {
		ps.cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return ps.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		ps.clearWarnings();
	}

	@Override
	public void setCursorName(String arg0) throws SQLException {
		ps.setCursorName(arg0);
	}

	@Override
	public boolean execute(String arg0) throws SQLException {
		return logged(arg0, () -> ps.execute(arg0));
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return ps.getResultSet();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return ps.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return ps.getMoreResults();
	}

	@Override
	public void setFetchDirection(int arg0) throws SQLException {
		ps.setFetchDirection(arg0);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return ps.getFetchDirection();
	}

	@Override
	public void setFetchSize(int arg0) throws SQLException {
		ps.setFetchSize(arg0);
	}

	@Override
	public int getFetchSize() throws SQLException {
		return ps.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return ps.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return ps.getResultSetType();
	}

	@Override
	public void addBatch(String arg0) throws SQLException {
		ps.addBatch(arg0);
	}

	@Override
	public void clearBatch() throws SQLException {
		ps.clearBatch();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		return logged(sql, () -> ps.executeBatch());
	}

	@Override
	public Connection getConnection() throws SQLException {
		return ps.getConnection();
	}

	@Override
	public boolean getMoreResults(int arg0) throws SQLException {
		return ps.getMoreResults(arg0);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return ps.getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String arg0, int arg1) throws SQLException {
		return logged(arg0, () -> ps.executeUpdate(arg0, arg1));
	}

	@Override
	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		return logged(arg0, () -> ps.executeUpdate(arg0, arg1));
	}

	@Override
	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		return logged(arg0, () -> ps.executeUpdate(arg0, arg1));
	}

	@Override
	public boolean execute(String arg0, int arg1) throws SQLException {
		return logged(arg0, () -> ps.execute(arg0, arg1));
	}

	@Override
	public boolean execute(String arg0, int[] arg1) throws SQLException {
		return logged(arg0, () -> ps.execute(arg0, arg1));
	}

	@Override
	public boolean execute(String arg0, String[] arg1) throws SQLException {
		return logged(arg0, () -> ps.execute(arg0, arg1));
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return ps.getResultSetHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return ps.isClosed();
	}

	@Override
	public void setPoolable(boolean arg0) throws SQLException {
		ps.setPoolable(arg0);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return ps.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		ps.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return ps.isCloseOnCompletion();
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return ps.unwrap(arg0);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return ps.isWrapperFor(arg0);
	}

	private interface SqlCall<T> {
		T call() throws SQLException;
	}

	/** 执行SQL并在调试日志中记录SQL、耗时及异常 */
	private <T> T logged(String sql, SqlCall<T> call) throws SQLException {
		SqlLogItem item = SqlLogItem.startRecord(connDesc, sql);
		try {
			T result = call.call();
			SqlLogItem.endRecord(item);
			return result;
		} catch (SQLException | RuntimeException e) {
			SqlLogItem.endRecord(item, e);
			throw e;
		}
	}
}
