/*
 * When a child flow is terminated, writes a control log entry on the parent process that names the
 * child's number. It then asks the engine to terminate that parent too, passing a timestamp five
 * seconds after the current time.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import java.sql.Timestamp;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class ParentFlowCallListenerOnTerminated implements Listener, Const {

	@Override
	public void execute(Execution e) {
		long parent_proc_id = D.l(e.getRuntime().getProperty("parent_proc_id"));
		// Flows whose parent id reads as zero stop here without touching any other process.
		if (parent_proc_id == 0)
			return;
		ProcessRuntime.saveControlLog(parent_proc_id,
				String.format(
						ResManager.loadKDString("由于编码是[%s]子流程实例撤销，撤销父流程", "ParentFlowCallListenerOnTerminated_2",
								"isc-iscb-platform-core", new Object[0]),
						ProcessRuntime.getNumber(e.getRuntime())));
		ServiceFlowEngine.terminate(parent_proc_id, new Timestamp(System.currentTimeMillis() + 5000));
	}

	@Override
	public String toString() {
		return ParentFlowCallListenerOnTerminated.class.getSimpleName();
	}
}
