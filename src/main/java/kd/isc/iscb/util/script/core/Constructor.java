/*
 * Defines custom statements that start with a named keyword. The parser gives analyze a Statement
 * plus a Position marking the keyword, and analyze reads its operands through Position.getOperand.
 * Operand offsets are counted from the element right after the keyword.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptException;

/**
 * 语法构造器：以名称开头的自定义语句（如 WithContext {userId: 1} { ... }）。
 * 解析器遇到以构造器名称开头的语句时，把关键字及其后的操作数组成 Statement，
 * 调用 analyze 得到可执行的元素（通常是 Evaluator）。
 */
public interface Constructor extends Identifier {
	StatementBuilder getStatementBuilder();

	LiteralBuilder getLiteralBuilder();

	Object analyze(Statement statement, Position pos) throws ScriptException;

	/**
	 * 构造器关键字在语句中的位置，操作数按关键字之后的偏移取得。
	 */
	final class Position {
		private final int index;

		public Position(int index) {
			this.index = index;
		}

		public int index() {
			return index;
		}

		/**
		 * Offset 0 is the first element after the keyword. With the keyword at index 0,
		 * getOperand(s, 1) reads element 2. If the statement has only two elements, it throws a
		 * ScriptException that names operand 2 and carries the statement's line.
		 */
		public Object getOperand(Statement statement, int offset) throws ScriptException {
			int i = index + 1 + offset;
			if (i >= statement.length()) {
				throw new ScriptException("语句“" + statement.get(index) + "”缺少第" + (offset + 1) + "个操作数。", null,
						statement.line());
			}
			return statement.get(i);
		}
	}
}
