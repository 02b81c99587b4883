/*
 * Flow node that, when invoked, cancels the running execution through CheckCancelSignalOnReady
 * with a localized reason text; compile has no work to do.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.runtime.CheckCancelSignalOnReady;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * 流程实现的插件：服务流程结束
 */
public class EndTerminationApplication implements Application {

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		CheckCancelSignalOnReady.cancel(e, ResManager.loadKDString("撤销节点", "EndTerminationApplication_0", "isc-iscb-platform-core"));
	}
}
