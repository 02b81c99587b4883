/*
 * Yields a value at run time from one of two sources. It either evaluates a compiled script
 * against the flow execution, or passes a fixed value through ExprEvaluator with an optional
 * data-copy parameter. Which constructor was used decides whether script is set, and that in turn
 * drives both get and getExpr.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.Script;

/**
 * 取值表达式：流程变量表达式（以活动实例为上下文求值），或固定值（可以是集成方案的 #{...}、&lt;%...%&gt; 表达式）
 */
public class ExprGetter {

	private final Script script;
	private final Object value;
	private final DataCopyParam param;

	public ExprGetter(Script script) {
		this.script = script;
		this.value = null;
		this.param = null;
	}

	/**
	 * @param value 固定值
	 * @param param 计算 #{...}、&lt;%...%&gt; 表达式时使用的集成方案参数，可以为空
	 */
	public ExprGetter(Object value, DataCopyParam param) {
		this.script = null;
		this.value = value;
		this.param = param;
	}

	public Object get(Execution e) {
		if (script != null) {
			return script.eval(e);
		}
		// The execution is not used on this path; the last two calc arguments are passed as null.
		return ExprEvaluator.calc(value, param, null, null);
	}

	public String getExpr() {
		return script != null ? script.toString() : String.valueOf(value);
	}

	@Override
	public String toString() {
		return getExpr();
	}
}
