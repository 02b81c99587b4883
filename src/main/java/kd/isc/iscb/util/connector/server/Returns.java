package kd.isc.iscb.util.connector.server;

/**
 * 异步执行的命令的结果容器：调用方凭 id 通过 ConnectorContext.getResult 取结果
 */
public interface Returns {

	/**
	 * The identifier the caller later passes to ConnectorContext.getResult.
	 */
	String getId();

	/**
	 * 设置命令的执行结果（异常表示执行失败）
	 */
	void setResult(Object result);
}
