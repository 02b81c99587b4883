/*
 * Name lookup used when compiling plugins; Node resolves it through its parent chain.
 */
package kd.isc.iscb.util.flow.core;

/**
 * 变量作用域：节点（块）或流程，按名称由内向外查找变量。
 */
public interface VariableScope {

	Variable findVariable(String name);
}
