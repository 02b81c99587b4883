/*
 * Script function that runs one SQL statement once for each parameter row in a single JDBC batch
 * and returns the sum of the affected row counts.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 execute_batch(cn, sql, 行列表)：每行一组参数批量执行，返回影响的总行数（驱动不报告行数的记 1 行）。
 */
public class ExecuteBatch implements NativeFunction {

	@Override
	public String name() {
		return "execute_batch";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		SqlArgs a = new SqlArgs(name(), args);
		// Requires exactly three arguments with a list or array third; SqlArgs has already checked
		// the connection and SQL.
		if (args.length != 3 || !SqlArgs.isList(args[2])) {
			throw new IscBizException(String.format(ResManager.loadKDString("%s 的第3个参数应为参数行的列表。",
					"ExecuteBatch_0", "isc-iscb-util"), name()));
		}
		List<List<Object>> batch = new ArrayList<List<Object>>();
		for (Object row : SqlArgs.toList(args[2])) {
			// A row that is not itself a list becomes a single parameter, so [1, 2] runs the
			// statement twice with one parameter each time.
			batch.add(SqlArgs.isList(row) ? SqlArgs.toList(row) : java.util.Collections.singletonList(row));
		}
		int total = 0;
		for (int n : DbUtil.executeBatch(a.cn, a.sql, batch, null)) {
			if (n > 0) {
				total += n;
			} else if (n == Statement.SUCCESS_NO_INFO) {
				total++;
			}
		}
		return total;
	}
}
