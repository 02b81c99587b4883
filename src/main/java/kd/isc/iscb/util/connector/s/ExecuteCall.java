/*
 * Script function that calls a stored procedure through a CallableStatement, binding the
 * parameters that SqlArgs collected. It returns the rows of the first result as maps, or the
 * update count when the first result is not a result set.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 execute_call(cn, "{call proc(?,?)}", 参数...)：调用存储过程。
 * 过程返回结果集时返回其各行（Map 列表），否则返回影响的行数。
 */
public class ExecuteCall implements NativeFunction {

	@Override
	public String name() {
		return "execute_call";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		SqlArgs a = new SqlArgs(name(), args);
		CallableStatement smt = null;
		try {
			smt = a.cn.prepareCall(a.sql);
			DbUtil.setParameters(smt, a.params(), null);
			// execute reports only whether the first result is a result set, and any later results
			// are not read.
			boolean hasResultSet = smt.execute();
			if (!hasResultSet) {
				// By JDBC rules this is -1 when the call produced no result at all.
				return smt.getUpdateCount();
			}
			ResultSet rs = smt.getResultSet();
			// The rows are copied in full into maps before returning, so the finally blocks can
			// close the reader first and then the statement.
			ObjectReader<DataRow> reader = DbUtil.asObjectReader(rs, null);
			try {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (DataRow row = reader.read(); row != null; row = reader.read()) {
					rows.add(row.toMap());
				}
				return rows;
			} finally {
				DbUtil.close(reader);
			}
		} catch (SQLException e) {
			// SQL errors are wrapped as query failures, even for procedures that write.
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		} finally {
			DbUtil.close(smt);
		}
	}
}
