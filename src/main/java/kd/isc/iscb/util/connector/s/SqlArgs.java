/*
 * Validates and unpacks the common argument shape of the script SQL functions: a connection, the
 * SQL text, then parameters. It also provides the list detection and conversion used for batch
 * rows, and the commit step for unmanaged transactions.
 */
package kd.isc.iscb.util.connector.s;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 脚本 SQL 函数的参数：f(cn, sql, [参数列表]) 或 f(cn, sql, 参数1, 参数2, ...)
 */
final class SqlArgs {

	final Connection cn;
	final String sql;
	final Object[] args;

	SqlArgs(String function, Object[] args) {
		// The check runs before any field is set, so every SqlArgs holds a real Connection and SQL
		// String.
		if (args.length < 2 || !(args[0] instanceof Connection) || !(args[1] instanceof String)) {
			throw new IscBizException(String.format(ResManager.loadKDString("%s 的参数应为（数据库连接, SQL, 参数...）。",
					"SqlArgs_0", "isc-iscb-util"), function));
		}
		this.cn = (Connection) args[0];
		this.sql = (String) args[1];
		this.args = args;
	}

	/**
	 * 第 3 个及以后的参数；只有一个且为列表或数组时取其元素
	 */
	List<Object> params() {
		// A single list argument is spread out, so f(cn, sql, [1, 2]) and f(cn, sql, 1, 2) bind
		// the same two parameters.
		if (args.length == 3 && isList(args[2])) {
			return toList(args[2]);
		}
		// With only the connection and SQL, the list is empty.
		List<Object> list = new ArrayList<Object>(Math.max(args.length - 2, 0));
		for (int i = 2; i < args.length; i++) {
			list.add(args[i]);
		}
		return list;
	}

	static boolean isList(Object v) {
		// byte arrays are excluded so binary data binds as one parameter instead of being spread
		// into bytes. null is never a list.
		return v instanceof Collection || v != null && v.getClass().isArray() && !(v instanceof byte[]);
	}

	static List<Object> toList(Object v) {
		List<Object> list = new ArrayList<Object>();
		if (v instanceof Collection) {
			list.addAll((Collection<?>) v);
		} else {
			// Reflection also reads primitive arrays and boxes each element, so int[]{1, 2}
			// becomes [1, 2] as Integers.
			int n = Array.getLength(v);
			for (int i = 0; i < n; i++) {
				list.add(Array.get(v, i));
			}
		}
		return list;
	}

	/**
	 * 非托管事务时，连接不是自动提交则立即提交
	 */
	void commitIfNeeded(boolean managedTransaction) {
		if (managedTransaction) {
			return;
		}
		try {
			// Auto-commit connections have already committed each statement, and JDBC treats
			// calling commit on them as an error.
			if (!cn.getAutoCommit()) {
				cn.commit();
			}
		} catch (SQLException e) {
			throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
		}
	}
}
