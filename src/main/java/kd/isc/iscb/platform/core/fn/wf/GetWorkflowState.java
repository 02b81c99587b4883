/*
 * Script function getWorkflowState takes a ConnectionWrapper in args[0] and a bill ID, or a
 * collection of IDs, in args[1]. It turns the IDs into a string list with Util.getIdList and
 * returns the WorkflowInfo list from the connection's factory.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.util.script.core.NativeFunction;

public class GetWorkflowState implements NativeFunction {
	@Override
	public String name() {
		return "getWorkflowState";
	}

	@Override
	public List<WorkflowInfo> call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		// A null connection is rejected before the ID argument is read.
		if (cn == null)
			throw new RuntimeException(ResManager.loadKDString("连接为空，请查看连接配置是否正常。", "GetWorkflowState_0", "isc-iscb-platform-core", new Object[0]));
		List<String> idList = Util.getIdList(args[1]);
		return cn.getFactory().getWorkflowState(cn, idList);
	}
}
