/*
 * Starts a released sub-flow from a node of a running service flow. invoke refuses runs without a
 * process instance. It then checks that the configured input and output maps match the sub-flow's
 * declared variables by count and by name, and evaluates each input expression in declared order.
 * Finally it saves the parent runtime's state, creates and starts the sub-flow, and stores the new
 * instance id on the execution. The output map is only validated here and exposed through
 * getOutput, and compile does nothing.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class SubFlowApplication implements Application, Const {

	private long subFlowReleasedId;
	/**
	 * Keys are the sub-flow's input variable names and values are expressions evaluated against
	 * the parent execution; the key set must match the declared inputs exactly.
	 */
	private Map<String, Object> input;
	/**
	 * Keys must match the sub-flow's declared output variable names.
	 */
	private Map<String, Object> output;

	public SubFlowApplication(long subFlowReleasedId, Map<String, Object> input, Map<String, Object> output) {
		this.subFlowReleasedId = subFlowReleasedId;
		this.input = input;
		this.output = output;
	}

	public Map<String, Object> getOutput() {
		return this.output;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// The sub-flow is started with the parent's process instance id, so no-instance mode is
		// rejected before any validation or saving happens.
		if (ServiceFlowEngine.withoutProcInst(e.getRuntime()))
			throw new IscBizException(ResManager.loadKDString("当前服务流程是以无实例模式执行的，不能使用子流程。", "SubFlowApplication_0", "isc-iscb-platform-core", new Object[0]));

		// Both checks run before any state is saved or sub-flow created, so a mismatch throws
		// without starting anything.
		checkInputsIsValid(e, subFlowReleasedId);
		checkOutputsIsValid(e, subFlowReleasedId);

		Object[] inputs = getInputs(e, input, subFlowReleasedId);

		long procInstId = D.l(e.getRuntime().getId());

		// The parent's state is persisted before the child flow is created and started.
		ProcessRuntime.saveState(D.l(e.getRuntime().getId()), e.getRuntime());

		long subProcInstId = ServiceFlowEngine.createAndStartSubFlow(subFlowReleasedId, inputs, procInstId, e.getId(),
				e.getDefine().getTitle());
		// The child instance id is kept twice: as a string through ActivitySync and as a long
		// property on the execution.
		ActivitySync.setState(e, "subProcInstId", D.s(subProcInstId));
		e.setProperty("subProcInstId", subProcInstId);
	}

	private void checkOutputsIsValid(Execution e, long flowId) {
		Flow flow = ServiceFlowParser.getFlow(flowId);

		List<? extends Variable> vars = flow.getOutputVariables();
		// A size check plus a presence check for every declared name means the key sets are equal;
		// declared {a,b} against configured {a,c} passes the size check but fails on b.
		if (vars.size() != this.output.size()) {
			throw new IscBizException(
					String.format(
							ResManager.loadKDString("子流程[%1$s]输出的实际变量与实际配置的变量不一致，子流程的输出变量长度为：%2$s,实际的输出变量长度为：%3$s", "SubFlowApplication_9", "isc-iscb-platform-core", new Object[0]),
							e.getDefine().getTitle(), this.output.size(),
							Integer.valueOf(vars.size())));
		}

		for (Variable var : vars)
			if (!this.output.containsKey(var.getName()))
				throw new IscBizException(String.format(
						ResManager.loadKDString("输出变量不包含别名为[%s]的变量", "SubFlowApplication_10", "isc-iscb-platform-core", new Object[0]),
						new Object[] { var.getName() }));
	}

	private void checkInputsIsValid(Execution e, long flowId) {
		Flow flow = ServiceFlowParser.getFlow(flowId);

		List<? extends Variable> vars = flow.getInputVariables();
		if (vars.size() != this.input.size()) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("子流程[%1$s]输入的实际变量与实际配置的变量不一致，子流程的输入变量长度为：%2$s,实际的输入变量长度为：%3$s", "SubFlowApplication_11", "isc-iscb-platform-core", new Object[0]),
					e.getDefine().getTitle(),
					Integer.valueOf(this.input.size()), Integer.valueOf(vars.size())));
		}

		for (Variable var : vars)
			if (!this.input.containsKey(var.getName()))
				throw new IscBizException(String.format(
						ResManager.loadKDString("输入变量不包含别名为[%s]的变量", "SubFlowApplication_12", "isc-iscb-platform-core", new Object[0]),
						new Object[] { var.getName() }));
	}

	/**
	 * Arguments follow the sub-flow's declared input order, not map order; declared [x, y] with
	 * input {y:"2", x:"1"} yields [evalAssignValue("1"), evalAssignValue("2")].
	 */
	private Object[] getInputs(Execution e, Map<String, Object> data, long flowId) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		List<? extends Variable> vars = flow.getInputVariables();
		List<Object> inputs = new ArrayList(vars.size());
		for (Variable v : vars) {
			inputs.add(ExprUtil.evalAssignValue(e, data.get(v.getName())));
		}
		return inputs.toArray();
	}
}
