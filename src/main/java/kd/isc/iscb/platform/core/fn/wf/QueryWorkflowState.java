/*
 * Script function queryWorkflowState reads a connection, an entity code, an operation and bill IDs
 * from args[0] to args[3]. It returns the WorkflowInfo list from the factory's queryWorkflowState.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.util.script.core.NativeFunction;

public class QueryWorkflowState implements NativeFunction {
	@Override
	public String name() {
		return "queryWorkflowState";
	}

	@Override
	public List<WorkflowInfo> call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		if (cn == null)
			throw new RuntimeException(ResManager.loadKDString("连接为空，请查看连接配置是否正常。", "QueryWorkflowState_0", "isc-iscb-platform-core", new Object[0]));
		// Unlike in initiateWorkflow, entity and operation are not null-checked here and reach the
		// factory as given.
		String entity = (String) args[1];
		String operation = (String) args[2];
		List<String> idList = Util.getIdList(args[3]);
		return cn.getFactory().queryWorkflowState(cn, entity, operation, idList);
	}
}
