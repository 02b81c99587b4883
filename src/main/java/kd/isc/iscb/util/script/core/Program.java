/*
 * Holds a compiled script: its source text, the names and values given at compile time, and the
 * root node that evaluation is handed to. toString returns the source text.
 */
package kd.isc.iscb.util.script.core;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;

/**
 * 编译后的脚本程序：脚本文本、编译上下文和语法树。
 */
public final class Program implements Evaluator {
	private final String text;
	private final Map<String, Object> context;
	private final Evaluator root;

	public Program(String text, Map<String, Object> context, Evaluator root) {
		this.text = text;
		// A null context becomes an empty immutable map, so getContext never returns null.
		this.context = context == null ? Collections.<String, Object>emptyMap() : context;
		this.root = root;
	}

	public String getText() {
		return text;
	}

	/**
	 * 编译上下文（编译时提供的名称与值）
	 */
	public Map<String, Object> getContext() {
		return context;
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// Evaluation delegates entirely to the root node.
		return root.eval(ctx);
	}

	@Override
	public String toString() {
		return text;
	}
}
