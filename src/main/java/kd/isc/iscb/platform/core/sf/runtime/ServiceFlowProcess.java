/*
 * Script system variable "$process" that resolves to the current process instance record. It reads
 * "#RUNTIME" from the script context and hands the runtime to ProcessRuntime.getProcessObj.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.SysVariable;

public class ServiceFlowProcess implements SysVariable {

	public static final String NAME = "$process";
	
	/**
	 * Single shared instance. The private constructor prevents any others.
	 */
	public static final SysVariable SERVICE_FLOW_PROCESS = new ServiceFlowProcess();

	private ServiceFlowProcess() {
	}

	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// A missing "#RUNTIME" raises one error, and any non-FlowRuntime value raises another that
		// names the value's class.
		Object value = Util.get(ctx, "#RUNTIME");
		if (value instanceof FlowRuntime) {
			return ProcessRuntime.getProcessObj((FlowRuntime) value);
		}
		if (value == null) {
			throw new IscBizException(ResManager.loadKDString("当前环境没有服务流程实例变量（#RUNTIME）。", "ServiceFlowProcess_0", "isc-iscb-platform-core")); //当前环境没有服务流程实例变量（#RUNTIME）。
		}
		throw new IscBizException(String.format(ResManager.loadKDString("当前环境的系统变量（#RUNTIME）返回的对象类型是（%s）。", "ServiceFlowProcess_2", "isc-iscb-platform-core"), value.getClass().getName())); // 当前环境的系统变量（#RUNTIME）返回的对象类型是（%s）。
	}

}
