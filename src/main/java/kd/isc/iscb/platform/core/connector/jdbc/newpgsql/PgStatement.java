/*
 * Statement used for one query: close passes both the statement and its dedicated connection to
 * PgUtil.closePgStatementAndConnection, and getConnection returns that connection.
 */
package kd.isc.iscb.platform.core.connector.jdbc.newpgsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.isc.iscb.platform.core.connector.jdbc.StatementDelegate;

/**
 * 查询结果集使用的语句：关闭时一并恢复自动提交并关闭专为本次查询打开的连接
 */
class PgStatement extends StatementDelegate<Statement> {

	private final Connection cn;

	PgStatement(Connection cn, Statement smt) {
		super(smt);
		this.cn = cn;
	}

	@Override
	public void close() throws SQLException {
		PgUtil.closePgStatementAndConnection(st, cn);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return cn;
	}
}
