/*
 * Evaluates a script expression, compiled once in the constructor, against one data row whose
 * fields are the script variables. The result is passed to D.x to give the boolean answer.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * 数据判定条件：一个脚本表达式，以数据的各字段为变量，结果为真即满足（如层次数据的根节点条件）。
 */
public class DataCreteria {

	private final String expr;
	private final Script script;

	public DataCreteria(String expr) {
		this.expr = expr;
		this.script = Script.compileSimpleScript(expr);
	}

	public boolean matches(Map<String, Object> data) {
		// The row is copied into a fresh map, with room for four more entries, so the row map
		// itself is never handed to the script. A null row is evaluated with an empty context.
		Map<String, Object> ctx = new HashMap<String, Object>(data == null ? 4 : data.size() + 4);
		if (data != null) {
			ctx.putAll(data);
		}
		return D.x(script.eval(ctx));
	}

	@Override
	public String toString() {
		return expr;
	}
}
