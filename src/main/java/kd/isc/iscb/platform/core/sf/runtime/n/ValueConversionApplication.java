/*
 * Runs a value-conversion step inside a flow execution. For each configured entry it reads the
 * source variable, converts it with that entry's rule and writes the result to the target
 * variable.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.res.ValueConversionRuleResource;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * 值转换节点：按值转换规则把来源变量的值（或列表中的每个值）转换后赋给目标变量
 */
public class ValueConversionApplication implements Application {

	/**
	 * Each map holds src_var (an ExprGetter), tar_var (an ExprSetter) and value_conver_rule, and
	 * invoke casts them directly.
	 */
	private List<Map<String, Object>> params;

	public ValueConversionApplication(List<Map<String, Object>> params) {
		this.params = params;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// Entries run in list order, so a later entry can read a variable that an earlier entry
		// has just set.
		for (Map<String, Object> param : params) {
			ExprGetter src = (ExprGetter) param.get("src_var");
			ExprSetter tar = (ExprSetter) param.get("tar_var");
			ValueConversionRuleResource rule = (ValueConversionRuleResource) param.get("value_conver_rule");
			Object value = src.get(e);
			// A collection is converted element by element into a new list in iteration order,
			// e.g. [a, b] becomes [convert(a), convert(b)]; any other value, null included, is
			// converted as one value.
			if (value instanceof Collection) {
				Collection<?> list = (Collection<?>) value;
				List<Object> result = new ArrayList<Object>(list.size());
				for (Object item : list) {
					result.add(rule.convert(item));
				}
				tar.set(e, result);
			} else {
				tar.set(e, rule.convert(value));
			}
		}
	}
}
