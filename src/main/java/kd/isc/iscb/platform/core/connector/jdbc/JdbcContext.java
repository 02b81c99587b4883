/*
 * Gives target-data and callback handlers a ConnectorContext over a single JdbcConnectionWrapper.
 * It exposes that connection, reports transaction support and allows every table operation.
 * Logging goes to a logger named after SelfContext. dispose only checks that the caller passes
 * back the same connection and does not close it. Result storage, returns and key lookup throw
 * UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfContext;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.misc.Json;

public class JdbcContext implements ConnectorContext {

	private JdbcConnectionWrapper cn;

	public JdbcContext(JdbcConnectionWrapper cn) {
		this.cn = cn;
	}

	@Override
	public Connection getConnection() {
		return cn;
	}

	@Override
	public boolean supportsTransaction() {
		return true;
	}

	@Override
	public void dispose(Connection cn) {
		// The comparison is by identity, so a different object, even one around the same physical
		// connection, is rejected.
		if (this.cn != cn) {
			throw new IllegalArgumentException(ResManager.loadKDString("连接不匹配，应该是调用者搞错连接了！", "JdbcContext_0", "isc-iscb-platform-core"));
		}
	}

	@Override
	public void logger(String message, Throwable error) {
		log.warn(message, error);
	}

	@Override
	public void logger(String command, String sql, Map<String, Object> params) {
		StringBuilder message = new StringBuilder();
		message.append("Command:").append(command).append("\r\n");
		if (sql != null) {
			message.append("Sql:").append(sql).append("\r\n");
		}
		// Params are always written as JSON, even when sql is null, and the earlier parts each end
		// with CRLF.
		message.append("Params:").append(Json.toString(params));
		log.info(message.toString());
	}

	@Override
	public boolean isValid(String table_name, ConnectorContext.Operation op) {
		return true;
	}

	@Override
	public Returns createReturns(String command) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getResult(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeResult(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getKey() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The logger is created for SelfContext, so these messages appear under that class's name.
	 */
	private static Log log = LogFactory.getLog(SelfContext.class);

}
