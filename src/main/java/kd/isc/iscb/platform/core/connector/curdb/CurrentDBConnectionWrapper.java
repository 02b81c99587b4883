/*
 * Adapts a routed connection to the current platform database into the shared JDBC delegate type,
 * adding no behaviour of its own.
 */
package kd.isc.iscb.platform.core.connector.curdb;

import java.sql.Connection;

import kd.isc.iscb.platform.core.connector.jdbc.ConnectionDelegate;

/**
 * 当前苍穹数据库（按路由取得的独立连接）的包装，使其作为普通JDBC连接交给 JdbcConnectionWrapper 使用
 */
class CurrentDBConnectionWrapper extends ConnectionDelegate {

	CurrentDBConnectionWrapper(Connection cn) {
		super(cn);
	}
}
