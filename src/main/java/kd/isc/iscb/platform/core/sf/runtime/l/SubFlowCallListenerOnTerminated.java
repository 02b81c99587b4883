/*
 * When a parent flow is terminated, terminates the child process whose id is stored in this
 * execution's subProcInstId property. It first logs on the child which parent number caused the
 * termination, then passes the engine a timestamp five seconds ahead.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import java.sql.Timestamp;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class SubFlowCallListenerOnTerminated implements Listener {

	@Override
	public void execute(Execution e) {
		long subProcInstId = D.l(e.getProperty("subProcInstId"));
		ProcessRuntime.saveControlLog(subProcInstId,
				String.format(
						ResManager.loadKDString("由于编码是[%s]父流程实例撤销，撤销子流程", "SubFlowCallListenerOnTerminated_2",
								"isc-iscb-platform-core", new Object[0]),
						ProcessRuntime.getNumber(e.getRuntime())));
		ServiceFlowEngine.terminate(subProcInstId, new Timestamp(System.currentTimeMillis() + 5000));
	}
}
