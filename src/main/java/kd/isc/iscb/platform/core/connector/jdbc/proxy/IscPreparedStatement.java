/*
 * Prepared statement wrapper that times each SQL execution through SqlLogItem. Every execute
 * variant goes through logged. That call starts a record tagged with connDesc and the SQL text,
 * runs the call on st, and ends the record with or without the exception. Parameterless calls and
 * executeBatch are labelled with the sql given at construction, while calls that take SQL text are
 * labelled with that text. Parameter setters, addBatch and metadata reads are plain forwards that
 * record nothing, so bound values never appear in the record.
 */
package kd.isc.iscb.platform.core.connector.jdbc.proxy;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

import kd.isc.iscb.platform.core.connector.jdbc.StatementDelegate;
import kd.isc.iscb.platform.core.connector.trace.SqlLogItem;

/**
 * 预编译语句的包装：执行SQL时在调试日志中记录SQL及耗时
 */
public class IscPreparedStatement extends StatementDelegate<PreparedStatement> implements PreparedStatement {

	/**
	 * SQL text the statement was prepared with; it labels execute(), executeQuery(),
	 * executeUpdate() and executeBatch().
	 */
	private final String sql;
	/**
	 * Connection description passed to SqlLogItem.startRecord for every timed call.
	 */
	private final String connDesc;

	public IscPreparedStatement(PreparedStatement ps, String sql, String connDesc) {
		super(ps);
		this.sql = sql;
		this.connDesc = connDesc;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The recorded time covers only producing the ResultSet, not reading its rows afterwards.
		return logged(sql, () -> st.executeQuery());
	}

	@Override
	public int executeUpdate() throws SQLException {
		return logged(sql, () -> st.executeUpdate());
	}

	@Override
	public void setNull(int arg0, int arg1) throws SQLException {
		// Setters are not timed or recorded; only the SQL text reaches the record.
		st.setNull(arg0, arg1);
	}

	@Override
	public void setBoolean(int arg0, boolean arg1) throws SQLException {
		st.setBoolean(arg0, arg1);
	}

	@Override
	public void setByte(int arg0, byte arg1) throws SQLException {
		st.setByte(arg0, arg1);
	}

	@Override
	public void setShort(int arg0, short arg1) throws SQLException {
		st.setShort(arg0, arg1);
	}

	@Override
	public void setInt(int arg0, int arg1) throws SQLException {
		st.setInt(arg0, arg1);
	}

	@Override
	public void setLong(int arg0, long arg1) throws SQLException {
		st.setLong(arg0, arg1);
	}

	@Override
	public void setFloat(int arg0, float arg1) throws SQLException {
		st.setFloat(arg0, arg1);
	}

	@Override
	public void setDouble(int arg0, double arg1) throws SQLException {
		st.setDouble(arg0, arg1);
	}

	@Override
	public void setBigDecimal(int arg0, java.math.BigDecimal arg1) throws SQLException {
		st.setBigDecimal(arg0, arg1);
	}

	@Override
	public void setString(int arg0, String arg1) throws SQLException {
		st.setString(arg0, arg1);
	}

	@Override
	public void setBytes(int arg0, byte[] arg1) throws SQLException {
		st.setBytes(arg0, arg1);
	}

	@Override
	public void setDate(int arg0, Date arg1) throws SQLException {
		st.setDate(arg0, arg1);
	}

	@Override
	public void setTime(int arg0, Time arg1) throws SQLException {
		st.setTime(arg0, arg1);
	}

	@Override
	public void setTimestamp(int arg0, Timestamp arg1) throws SQLException {
		st.setTimestamp(arg0, arg1);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		st.setAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void setUnicodeStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		st.setUnicodeStream(arg0, arg1, arg2);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		st.setBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void clearParameters() throws SQLException {
		st.clearParameters();
	}

	@Override
	public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
		st.setObject(arg0, arg1, arg2);
	}

	@Override
	public void setObject(int arg0, Object arg1) throws SQLException {
		st.setObject(arg0, arg1);
	}

	@Override
	public boolean execute() throws SQLException {
		return logged(sql, () -> st.execute());
	}

	@Override
	public void addBatch() throws SQLException {
		// Adding a parameter set is not recorded; all queued sets appear as one record when
		// executeBatch runs.
		st.addBatch();
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException {
		st.setCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setRef(int arg0, Ref arg1) throws SQLException {
		st.setRef(arg0, arg1);
	}

	@Override
	public void setBlob(int arg0, Blob arg1) throws SQLException {
		st.setBlob(arg0, arg1);
	}

	@Override
	public void setClob(int arg0, Clob arg1) throws SQLException {
		st.setClob(arg0, arg1);
	}

	@Override
	public void setArray(int arg0, Array arg1) throws SQLException {
		st.setArray(arg0, arg1);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Result metadata from st is returned without a timing record.
		return st.getMetaData();
	}

	@Override
	public void setDate(int arg0, Date arg1, java.util.Calendar arg2) throws SQLException {
		st.setDate(arg0, arg1, arg2);
	}

	@Override
	public void setTime(int arg0, Time arg1, java.util.Calendar arg2) throws SQLException {
		st.setTime(arg0, arg1, arg2);
	}

	@Override
	public void setTimestamp(int arg0, Timestamp arg1, java.util.Calendar arg2) throws SQLException {
		st.setTimestamp(arg0, arg1, arg2);
	}

	@Override
	public void setNull(int arg0, int arg1, String arg2) throws SQLException {
		st.setNull(arg0, arg1, arg2);
	}

	@Override
	public void setURL(int arg0, java.net.URL arg1) throws SQLException {
		st.setURL(arg0, arg1);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return st.getParameterMetaData();
	}

	@Override
	public void setRowId(int arg0, RowId arg1) throws SQLException {
		st.setRowId(arg0, arg1);
	}

	@Override
	public void setNString(int arg0, String arg1) throws SQLException {
		st.setNString(arg0, arg1);
	}

	@Override
	public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		st.setNCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setNClob(int arg0, NClob arg1) throws SQLException {
		st.setNClob(arg0, arg1);
	}

	@Override
	public void setClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		st.setClob(arg0, arg1, arg2);
	}

	@Override
	public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		st.setBlob(arg0, arg1, arg2);
	}

	@Override
	public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		st.setNClob(arg0, arg1, arg2);
	}

	@Override
	public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
		st.setSQLXML(arg0, arg1);
	}

	@Override
	public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
		st.setObject(arg0, arg1, arg2, arg3);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		st.setAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		st.setBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		st.setCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException {
		st.setAsciiStream(arg0, arg1);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException {
		st.setBinaryStream(arg0, arg1);
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
		st.setCharacterStream(arg0, arg1);
	}

	@Override
	public void setNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
		st.setNCharacterStream(arg0, arg1);
	}

	@Override
	public void setClob(int arg0, java.io.Reader arg1) throws SQLException {
		st.setClob(arg0, arg1);
	}

	@Override
	public void setBlob(int arg0, java.io.InputStream arg1) throws SQLException {
		st.setBlob(arg0, arg1);
	}

	@Override
	public void setNClob(int arg0, java.io.Reader arg1) throws SQLException {
		st.setNClob(arg0, arg1);
	}

	@Override
	public ResultSet executeQuery(String arg0) throws SQLException {
		// Labelled with arg0, the SQL actually run, not the prepared sql field.
		return logged(arg0, () -> st.executeQuery(arg0));
	}

	@Override
	public int executeUpdate(String arg0) throws SQLException {
		return logged(arg0, () -> st.executeUpdate(arg0));
	}

	@Override
	public boolean execute(String arg0) throws SQLException {
		return logged(arg0, () -> st.execute(arg0));
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// The whole batch gets one record under the prepared sql, whatever the number of queued
		// sets; for example, three addBatch calls still give one entry.
		return logged(sql, () -> st.executeBatch());
	}

	@Override
	public int executeUpdate(String arg0, int arg1) throws SQLException {
		return logged(arg0, () -> st.executeUpdate(arg0, arg1));
	}

	@Override
	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		return logged(arg0, () -> st.executeUpdate(arg0, arg1));
	}

	@Override
	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		return logged(arg0, () -> st.executeUpdate(arg0, arg1));
	}

	@Override
	public boolean execute(String arg0, int arg1) throws SQLException {
		return logged(arg0, () -> st.execute(arg0, arg1));
	}

	@Override
	public boolean execute(String arg0, int[] arg1) throws SQLException {
		return logged(arg0, () -> st.execute(arg0, arg1));
	}

	@Override
	public boolean execute(String arg0, String[] arg1) throws SQLException {
		return logged(arg0, () -> st.execute(arg0, arg1));
	}

	/**
	 * Own functional interface whose call throws only SQLException, so logged can declare just
	 * SQLException instead of the broader Exception a Callable would force.
	 */
	private interface SqlCall<T> {
		T call() throws SQLException;
	}

	/** 执行SQL并在调试日志中记录SQL、耗时及异常 */
	private <T> T logged(String sql, SqlCall<T> call) throws SQLException {
		// The record is opened before the call runs, so the measured time covers the whole driver
		// call.
		SqlLogItem item = SqlLogItem.startRecord(connDesc, sql);
		try {
			T result = call.call();
			// Closed before returning, so the record ends only after the driver call has completed
			// without an exception.
			SqlLogItem.endRecord(item);
			return result;
		} catch (SQLException | RuntimeException e) {
			SqlLogItem.endRecord(item, e);
			// The original exception is rethrown unchanged, so callers see the driver's error
			// exactly as raised.
			throw e;
		}
	}
}
