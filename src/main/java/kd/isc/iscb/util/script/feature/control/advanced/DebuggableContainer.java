/*
 * Base for elements that carry a statement body and the line where it starts.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import javax.script.ScriptContext;

/**
 * 带语句体的可调试元素的基类：保存语句体及其起始行号，执行时通过 getBody 取得语句体。
 */
public abstract class DebuggableContainer {
	private final Object body;
	private final int line;

	protected DebuggableContainer(Object body, int line) {
		this.body = body;
		this.line = line;
	}

	/**
	 * 执行前取语句体（ctx 为当前运行上下文）
	 */
	protected Object getBody(ScriptContext ctx) {
		// The context is not used here. Subclasses can override this to choose the body at run
		// time, while directGetBody always returns the stored one.
		return body;
	}

	/**
	 * 语句体，不经过执行环节（用于显示）
	 */
	protected Object directGetBody() {
		return body;
	}

	public int line() {
		return line;
	}
}
