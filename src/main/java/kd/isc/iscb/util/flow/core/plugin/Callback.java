/*
 * Wait step after a node's business: compiled against the node scope, then given signal parameters
 * until inject returns true.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

/**
 * 等待回调：节点业务执行后活动实例进入等待，收到信号（FlowRuntime.signal）时注入参数。
 */
public interface Callback {

	void compile(VariableScope scope);

	/**
	 * @return true 表示等待结束，活动继续；false 表示继续等待
	 */
	boolean inject(Execution e, Object params);
}
