/*
 * A pooled connection whose close gives cn back to the pool once. Any later close does nothing,
 * and a connection whose reset fails is closed instead of recycled.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import kd.isc.iscb.util.db.DbUtil;

/**
 * 连接池中连接的代理：关闭时不真正关闭，而是归还连接池
 */
class JDBCConnectionProxy extends ConnectionDelegate {

	private final JDBCConnectionPool pool;
	private volatile boolean closed;

	JDBCConnectionProxy(Connection impl, JDBCConnectionPool pool) {
		super(impl);
		this.pool = pool;
	}

	@Override
	public void close() throws SQLException {
		if (closed) {
			return;
		}
		closed = true;
		// 未提交的事务回滚并恢复自动提交后再归还连接池，已失效的连接直接关闭
		try {
			if (cn.isClosed()) {
				return;
			}
			if (!cn.getAutoCommit()) {
				cn.rollback();
				cn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			DbUtil.close(cn, false);
			return;
		}
		pool.recycle(cn);
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Stays true after close even though cn itself remains open in the pool.
		return closed || cn.isClosed();
	}
}
