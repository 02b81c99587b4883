/*
 * Business step of a node: compiled against the node's variable scope, then invoked with each
 * execution.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

/**
 * 节点业务：节点就绪后执行。
 */
public interface Application {

	/** 流程定义结束（FlowBuilder.end）时以节点为作用域编译 */
	void compile(VariableScope scope);

	void invoke(Execution e);
}
