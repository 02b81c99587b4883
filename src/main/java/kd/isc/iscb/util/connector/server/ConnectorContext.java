/*
 * Declares what connector server code needs from its host. It covers a JDBC connection that is
 * obtained and later handed back through dispose, a transaction flag, two forms of logging and a
 * per-table, per-operation permission check. It also covers storage for asynchronous results that
 * are created per command and later looked up and removed by id.
 */
package kd.isc.iscb.util.connector.server;

import java.sql.Connection;
import java.util.Map;

/**
 * 连接器在目标系统中执行命令（目标数据处理类、回调处理类等）时的上下文：数据库连接、权限校验、日志、异步结果。
 */
public interface ConnectorContext {

	/** 对表的操作，用于权限校验 */
	enum Operation {
		SELECT, INSERT, UPDATE, DELETE
	}

	Connection getConnection();

	boolean supportsTransaction();

	/**
	 * 用完 getConnection() 取得的连接后调用
	 */
	void dispose(Connection cn);

	void logger(String message, Throwable error);

	void logger(String command, String sql, Map<String, Object> params);

	/**
	 * 是否允许对该表执行该操作
	 */
	boolean isValid(String table_name, Operation op);

	/**
	 * 为异步执行的命令创建结果容器
	 */
	Returns createReturns(String command);

	Object getResult(String id);

	void removeResult(String id);

	/**
	 * 与调用方通讯加密用的密钥
	 */
	String getKey();
}
