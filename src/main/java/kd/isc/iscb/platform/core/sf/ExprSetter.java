/*
 * Thin wrapper that writes a value into the flow execution through its Storer and shows the
 * Storer's text as the expression.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.core.Storer;

/**
 * 赋值表达式：把值写入流程变量（或变量的属性、元素），以活动实例为上下文
 */
public class ExprSetter {

	private final Storer storer;

	public ExprSetter(Storer storer) {
		this.storer = storer;
	}

	public void set(Execution e, Object value) {
		storer.store(e, value);
	}

	public String getExpr() {
		return storer.toString();
	}

	@Override
	public String toString() {
		return getExpr();
	}
}
