/*
 * Base class for syntax tree nodes: each node keeps the source line it was given at construction,
 * and each subclass supplies its own eval against a ScriptContext.
 */
package kd.isc.iscb.util.script.analyzer;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.Evaluator;

/**
 * 语法树节点：在运行上下文中求值，line 为所在行号（用于报错和调试）。
 */
public abstract class Node implements Evaluator {
	protected final int line;

	protected Node(int line) {
		this.line = line;
	}

	public int line() {
		return line;
	}

	@Override
	public abstract Object eval(ScriptContext ctx);
}
