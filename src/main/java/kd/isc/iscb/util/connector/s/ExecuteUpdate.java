/*
 * Script function that runs one data-changing statement with the SqlArgs parameters through
 * DbUtil.executeUpdate and returns the update count. Afterwards it commits, unless the caller
 * manages the transaction.
 */
package kd.isc.iscb.util.connector.s;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 execute_update(cn, sql, 参数...)：执行 INSERT/UPDATE/DELETE 等语句，返回影响的行数。
 * 参数类型按值推断。managedTransaction 为 true 时事务由调用框架（如数据集成的批次）提交，否则执行后立即提交。
 */
public class ExecuteUpdate implements NativeFunction {

	private final boolean managedTransaction;

	public ExecuteUpdate(boolean managedTransaction) {
		this.managedTransaction = managedTransaction;
	}

	@Override
	public String name() {
		return "execute_update";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		SqlArgs a = new SqlArgs(name(), args);
		int count = DbUtil.executeUpdate(a.cn, a.sql, a.params(), null);
		// The commit runs only after the update succeeds. If executeUpdate throws, nothing is
		// committed here.
		a.commitIfNeeded(managedTransaction);
		return count;
	}
}
