/*
 * Completes a waiting node as data arrives. Each delivered identifier is removed from the
 * execution's awaited list, its data goes into a flow variable resolved at compile time, and the
 * wait ends once no identifiers remain.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Callback;

public class EventWaitingCallback implements Callback {

	private String targetVarName;
	private Variable targetVar;

	public EventWaitingCallback(String targetVarName) {
		this.targetVarName = targetVarName;
	}

	@Override
	public void compile(VariableScope scope) {
		// Resolved once here so inject needs no lookup; an unknown name fails compilation.
		Variable var = scope.findVariable(this.targetVarName);
		this.targetVar = var;
		if (var == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程变量（%s）不存在。", "EventWaitingCallback_2", "isc-iscb-platform-core"), targetVarName));
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean inject(Execution e, Object params) {
		Map<?, ?> map = (Map<?, ?>) params;
		List<String> signals = (List<String>) e.getProperty("signal_identifier");
		String signal_identifier = (String) map.get("signal_identifier");
		// Data for an identifier that is not awaited, or is already consumed, is ignored; remove
		// drops a single occurrence.
		if (signals.remove(signal_identifier)) {
			Object value = e.get(targetVar);
			Object data = map.get("data");
			// A collection variable gathers every delivery; any other value is replaced by the
			// latest data.
			if (value instanceof Collection) {
				((Collection) value).add(data);
			} else {
				value = data;
			}
			e.set(targetVar, value);
		}
		return signals.isEmpty();
	}

}
