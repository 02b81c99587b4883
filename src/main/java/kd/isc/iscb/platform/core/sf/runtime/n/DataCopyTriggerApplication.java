/*
 * Runs a start scheme from a flow node. One constructor takes parameters and the other takes
 * filter rows, and invoke picks the path by whether filters is set. Filter rows are evaluated and
 * wrapped in a $is_filter data map passed with the scheme id. Parameters are evaluated and passed
 * with the scheme object. The new execution's primary key is written before the copy runs, and the
 * state returned by doCopy is written afterwards.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.res.DataCopyTriggerResource;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * 启动方案节点：按参数或过滤条件创建启动方案的执行实例并同步执行，把执行实例ID、执行结果状态赋给变量
 */
public class DataCopyTriggerApplication implements Application {

	private DynamicObject trigger;
	private Map<String, Object> params;
	private List<Map<String, Object>> filters;
	private ExprSetter executionVar;
	private ExprSetter stateVar;

	public DataCopyTriggerApplication(DynamicObject trigger, Map<String, Object> params, ExprSetter executionVar,
			ExprSetter stateVar) {
		this.trigger = trigger;
		this.params = params;
		this.executionVar = executionVar;
		this.stateVar = stateVar;
	}

	public DataCopyTriggerApplication(DynamicObject trigger, List<Map<String, Object>> filters, ExprSetter executionVar,
			ExprSetter stateVar) {
		this.trigger = trigger;
		this.filters = filters;
		this.executionVar = executionVar;
		this.stateVar = stateVar;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		DynamicObject execution;
		// An instance built with parameters always takes the else branch, since that constructor
		// leaves filters null.
		if (filters != null) {
			Map<String, Object> data = new HashMap<String, Object>(2);
			data.put("$is_filter", Boolean.TRUE);
			data.put("$filter_items", evalFilters(e));
			execution = DataCopyTask.create(trigger.getLong("id"), data, DataCopyTask.InitType.SF_SYNC);
		} else {
			execution = DataCopyTask.create(trigger, evalParams(e), DataCopyTask.InitType.SF_SYNC);
		}
		// The execution id is assigned before doCopy, so the variable holds it even if the copy
		// then throws.
		if (executionVar != null) {
			executionVar.set(e, execution.getPkValue());
		}
		String state = DataCopyTriggerResource.doCopy(execution);
		if (stateVar != null) {
			stateVar.set(e, state);
		}
	}

	private Map<String, Object> evalParams(Execution e) {
		Map<String, Object> values = new HashMap<String, Object>(params.size());
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			values.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
		}
		return values;
	}

	private List<Map<String, Object>> evalFilters(Execution e) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(filters.size());
		for (Map<String, Object> filter : filters) {
			// Each row is copied before its filter_value is replaced, so the configured rows keep
			// their unevaluated expressions for later runs.
			Map<String, Object> temp = new HashMap<String, Object>(filter);
			temp.put("filter_value", ExprUtil.evalAssignValue(e, filter.get("filter_value")));
			list.add(temp);
		}
		return list;
	}

	@Override
	public String toString() {
		return "DataCopyTriggerApplication：" + trigger.getString("number");
	}
}
