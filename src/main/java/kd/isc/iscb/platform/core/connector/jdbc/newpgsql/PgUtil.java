/*
 * Runs PostgreSQL queries on a fresh connection, obtained from the wrapper's factory, with
 * auto-commit disabled, so the driver can fetch rows in batches of the fetch size. The result set
 * is returned with a PgStatement built from both statement and connection, and the caller then
 * owns both. If preparing or executing fails, the statement, result set and connection are
 * released here before the error is wrapped. Helpers are provided to restore auto-commit and close
 * the connection.
 */
package kd.isc.iscb.platform.core.connector.jdbc.newpgsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

class PgUtil {

	private static final Log logger = LogFactory.getLog(PgUtil.class);

	public static ObjectReader<DataRow> executeQuery(PgConnectionWrapper wrapper, String sql, List<Object> values, List<Integer> types, int fetchSize) {

		Pair<ResultSet, Statement> pair = executeQuery2(wrapper, sql, values, types, fetchSize);
		// Adapts the result set and its owning statement into a row reader.
		return DbUtil.asObjectReader(pair.getA(), pair.getB());
	}

	public static Pair<ResultSet, Statement> executeQuery2(PgConnectionWrapper wrapper, String sql, List<Object> values, List<Integer> types, int fetchSize) {
		Connection cn = acquireConnectionWithTransaction(wrapper);
		PreparedStatement smt = null;
		ResultSet rs = null;
		try {
			smt = newPreparedStatement(sql, cn);
			setStatementParam(values, types, fetchSize, smt);
			rs = smt.executeQuery();
			return new Pair<>(rs, new PgStatement(cn, smt));
		} catch (Throwable e) {
			DbUtil.close(smt, rs);
			resetAutoCommitAndClose(cn);
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		}
	}

	private static void setStatementParam(List<Object> values, List<Integer> types, int fetchSize, PreparedStatement smt) throws SQLException {
		setFetchSize(smt, fetchSize);
		DbUtil.setParameters(smt, values, types);
	}

	private static PreparedStatement newPreparedStatement(String sql, Connection newConnection) {
		try {
			return newConnection.prepareStatement(sql);
		} catch (SQLException e) {
			throw DatabaseError.PREPARED_STATEMENT_FAILURE.create(e, sql);
		}
	}

	private static void setFetchSize(PreparedStatement smt, int fetchSize) throws SQLException {
		// A fetch size of zero or below leaves the driver default.
		if (fetchSize > 0) {
			smt.setFetchSize(fetchSize);
		}
	}

	public static void closePgStatementAndConnection(Statement smt, Connection cn) {
		DbUtil.close(smt);
		resetAutoCommitAndClose(cn);
	}

	public static void resetAutoCommitAndClose(Connection cn) {
		// Auto-commit is restored before the connection is closed.
		resetAutoCommit(cn);
		DbUtil.close(cn);
	}

	public static void resetAutoCommit(Connection cn) {
		try {
			if (null != cn) {
				cn.setAutoCommit(true);
			}
		} catch (Throwable t) {
			logger.error("reset autocommit in pg connection error:", t);
		}
	}

	private static Connection acquireConnectionWithTransaction(PgConnectionWrapper wrapper) {
		JdbcConnectionWrapper newConnection = wrapper.getJdbcConnectionFactory().create(wrapper.getConfig());
		try {
			// With auto-commit off, the PostgreSQL driver honours the fetch size by reading
			// through a cursor instead of loading every row.
			newConnection.setAutoCommit(false);
			return newConnection;
		} catch (Exception e) {
			// The just-created connection is closed if disabling auto-commit fails, then the
			// exception propagates.
			DbUtil.close(newConnection);
			throw e;
		}
	}

}
