/*
 * Runs an API resource as a flow step. Before each call it checks that the input and output
 * parameters configured in the flow still match the names the API resource reports for its id. It
 * then evaluates each configured input expression against the execution and invokes the resource
 * with the caller. The result is written into flow variables through the configured output
 * setters.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class ApiFunctionApplication implements Application {

	private long id;
	private ApiResourceType apiResource;
	private Map<String, Object> input;
	private Map<String, ExprSetter> output;
	private String caller;

	public ApiFunctionApplication(long id, ApiResourceType apiResource, Map<String, Object> input,
			Map<String, ExprSetter> output, String caller) {
		this.id = id;
		this.apiResource = apiResource;
		this.input = input;
		this.output = output;
		this.caller = caller;
	}

	/**
	 * Nothing is prepared at compile time; the parameter checks run on every invoke, so changes to
	 * the API are caught at run time.
	 */
	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		checkInput();
		checkOutput();
		Map<String, Object> data = getInputMap(e);
		Object result = this.apiResource.invoke(this.id, data, this.caller);
		setRuntimeVar(e, result);
	}

	private void checkInput() {
		Map<String, Object> inputNames = apiResource.getInputNames(id);
		// The size check comes first so the containment check below can rely on equal sizes. With
		// equal sizes, counting the configured names the API knows and comparing that count to the
		// API's total means every API input name is configured.
		if (inputNames.size() != input.size())
			throw new IscBizException(String.format(ResManager.loadKDString(
					"配置的输入参数与实际的输入参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。API的输入变量长度：%1$s，流程中配置的输入变量长度是：%2$s",
					"ApiFunctionApplication_5", "isc-iscb-platform-core", new Object[0]), inputNames.size(),
					input.size()));
		if (!isAllContains(inputNames, input))
			throw new IscBizException(ResManager.loadKDString("配置的输入参数与实际的输入参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。",
					"ApiFunctionApplication_2", "isc-iscb-platform-core", new Object[0]));
	}

	private void checkOutput() {
		Map<String, Object> outputNames = apiResource.getOutputNames(id);
		if (outputNames.size() != output.size())
			throw new IscBizException(ResManager.loadKDString("配置的输出参数与实际的输出参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。",
					"ApiFunctionApplication_3", "isc-iscb-platform-core", new Object[0]));
		if (!isAllContainsOut(outputNames, output))
			throw new IscBizException(ResManager.loadKDString("配置的输出参数与实际的输出参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。",
					"ApiFunctionApplication_3", "isc-iscb-platform-core", new Object[0]));
	}

	private void setRuntimeVar(Execution e, Object result) {
		// With one output, the whole result goes to the single setter unchanged. With several
		// outputs, the result must be a map and each setter takes the value under its own name:
		// outputs a and b read result.get("a") and result.get("b"). With no outputs, the result is
		// dropped.
		if (output.size() == 1) {
			ExprSetter s = output.values().toArray(new ExprSetter[0])[0];
			if (null != s) {
				s.set(e, result);
			}
		} else if (output.size() > 1) {
			if (!(result instanceof Map))
				throw new IscBizException(
						String.format(ResManager.loadKDString("配置的输出参数多于1个，但是实际的输出结果是%s",
								"ApiFunctionApplication_6", "isc-iscb-platform-core", new Object[0]), result));

			varValueSetter(e, (Map<String, Object>) result);
		}
	}

	private void varValueSetter(Execution e, Map<String, Object> result) {
		for (Map.Entry<String, ExprSetter> entry : output.entrySet()) {
			ExprSetter s = entry.getValue();
			if (null != s) {
				s.set(e, result.get(entry.getKey()));
			}
		}
	}

	private Map<String, Object> getInputMap(Execution e) {
		// Input values are evaluated on every call, and the linked map keeps the configured
		// parameter order.
		Map<String, Object> apiInput = new LinkedHashMap<String, Object>(input.size());
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			apiInput.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
		}
		return apiInput;
	}

	private boolean isAllContains(Map<String, Object> map, Map<String, Object> maps) {
		int count = 0;
		for (Map.Entry<String, Object> entry : maps.entrySet()) {
			if (map.containsKey(entry.getKey()))
				count++;
		}
		return count == map.size();
	}

	private boolean isAllContainsOut(Map<String, Object> map, Map<String, ExprSetter> maps) {
		int count = 0;
		for (Map.Entry<String, ExprSetter> entry : maps.entrySet()) {
			if (map.containsKey(entry.getKey()))
				count++;
		}
		return count == map.size();
	}

}
