/*
 * Starts an RPA task through the platform's business service dispatch. Each input value is
 * evaluated against the execution, then startTask of the rpa app's RpaTaskService is called with
 * number, version, robot id and the evaluated map, in that order. The returned task is always
 * stored under RPA_TASK_ID on the execution, and is also written to the output variable when one
 * was given.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * RPA节点：以输入参数在指定机器人上启动RPA流程（流程编码、版本），返回的任务记入活动属性并可赋给输出变量
 */
public class RPAApplication implements Application, Const {

	private static final String RPA_CLOUD = "bos";
	private static final String RPA_APP = "rpa";
	private static final String RPA_SERVICE = "RpaTaskService";
	private static final String RPA_METHOD = "startTask";

	private String number;
	private String robotId;
	private String version;
	private Map<String, Object> input;
	private ExprSetter output;

	public RPAApplication(String number, String robotId, String version, Map<String, Object> input) {
		this.number = number;
		this.robotId = robotId;
		this.version = version;
		this.input = input;
	}

	public RPAApplication(String number, String robotId, String version, Map<String, Object> input, ExprSetter output) {
		// The shorter constructor leaves output null, which invoke treats as no output variable.
		this(number, robotId, version, input);
		this.output = output;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// A LinkedHashMap keeps the input parameters in their configured order.
		Map<String, Object> params = new LinkedHashMap<String, Object>(input.size());
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			params.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
		}
		Object task = DispatchServiceHelper.invokeBizService(RPA_CLOUD, RPA_APP, RPA_SERVICE, RPA_METHOD, number, version,
				robotId, params);
		e.setProperty(RPA_TASK_ID, task);
		if (output != null) {
			output.set(e, task);
		}
	}

	@Override
	public String toString() {
		return "RPAApplication：" + number;
	}
}
