/*
 * A single operation: compute a value against a running ScriptContext.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * 可在脚本运行上下文中求值的元素：语法树节点、资源、系统变量等。
 */
public interface Evaluator {
	Object eval(ScriptContext ctx);
}
