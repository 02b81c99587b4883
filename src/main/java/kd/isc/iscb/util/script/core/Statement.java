/*
 * Wraps the ordered elements of one keyword statement together with its source line, which error
 * messages report.
 */
package kd.isc.iscb.util.script.core;

import java.util.List;

/**
 * 由语法构造器开头的一条语句：元素依次为构造器本身及其后的操作数（表达式节点、语句块）。
 */
public final class Statement {
	private final List<Object> elements;
	private final int line;

	public Statement(List<Object> elements, int line) {
		// The list is kept as given, and length and get read it directly; get throws for an index
		// outside 0..length-1.
		this.elements = elements;
		this.line = line;
	}

	public int length() {
		return elements.size();
	}

	public Object get(int index) {
		return elements.get(index);
	}

	public int line() {
		return line;
	}

	@Override
	public String toString() {
		return elements.toString();
	}
}
