/*
 * Callback that copies a finished sub-flow's result map into the parent. Each output entry maps a
 * result key to a setter; entries with a null setter are skipped, nothing is set when the result
 * is null, and true is always returned.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Callback;

/**
 * 子流程（独立模式）节点的回调：子流程结束时把其输出变量赋给父流程中配置的变量
 */
public class SubFlowCallback implements Callback {

	private Map<String, Object> output;

	public SubFlowCallback(Map<String, Object> output) {
		this.output = output;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public boolean inject(Execution e, Object params) {
		Map<?, ?> result = (Map<?, ?>) params;
		for (Map.Entry<String, Object> entry : output.entrySet()) {
			ExprSetter setter = (ExprSetter) entry.getValue();
			if (setter != null && result != null) {
				setter.set(e, result.get(entry.getKey()));
			}
		}
		return true;
	}
}
