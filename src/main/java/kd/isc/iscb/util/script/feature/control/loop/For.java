/*
 * Shared helpers for keyword statements that own a body. createBody checks that the body operand
 * is executable, handleNextStatement gathers whatever follows the body in the same statement, and
 * handleReturns joins the constructor's evaluator with that remainder through Nodes.sequence. The
 * remainder from handleNextStatement is what handleReturns takes as next.
 */
package kd.isc.iscb.util.script.feature.control.loop;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.analyzer.Nodes;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;

/**
 * 带语句体的语法构造器（循环、WithContext 等）共用的语句处理：取语句体、语句体之后的后续元素、组合结果。
 */
public final class For {
	private For() {
	}

	/**
	 * 语句体：操作数 body 必须是语句块或可执行元素
	 */
	public static Object createBody(Statement statement, Constructor.Position pos, Object body) throws ScriptException {
		if (!(body instanceof Evaluator)) {
			// The message names the keyword found at the position and gives the statement's line.
			throw new ScriptException("语句“" + statement.get(pos.index()) + "”需要语句体 {...}。", null, statement.line());
		}
		return body;
	}

	/**
	 * 语句体之后的元素（没有时返回 null）
	 */
	public static Object handleNextStatement(Statement statement, Constructor.Position pos, Object body) {
		// The body is located by identity, so the exact object passed to createBody must be given,
		// not an equal copy.
		int i = indexOf(statement, body);
		// Returns null when the body is not in the statement or is its last element.
		if (i < 0 || i + 1 >= statement.length()) {
			return null;
		}
		// For [keyword, expr, body, x, y], the body is at index 2 and rest holds 5-2-1 = 2
		// elements, x and y, which become one sequence. A single remaining element is returned
		// alone.
		Object[] rest = new Object[statement.length() - i - 1];
		for (int k = 0; k < rest.length; k++) {
			rest[k] = statement.get(i + 1 + k);
		}
		return rest.length == 1 ? rest[0] : Nodes.sequence(rest, statement.line());
	}

	/**
	 * 构造器的结果：本身的求值器，后续元素存在时按顺序执行
	 */
	public static Object handleReturns(Statement statement, Object next, Evaluator eva) {
		return Nodes.sequence(eva, next, statement.line());
	}

	private static int indexOf(Statement statement, Object element) {
		for (int i = 0; i < statement.length(); i++) {
			if (statement.get(i) == element) {
				return i;
			}
		}
		return -1;
	}
}
