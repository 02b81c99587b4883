/*
 * Singleton listener that deletes one activity's waiting signal rows, matched by process instance
 * id and activity id, from t_isc_sf_waiting_signal. It does nothing for runtimes without a process
 * instance.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * 事件等待节点被撤销时，删除该活动登记的等待信号，不再被事件唤醒
 */
public class EventWaitingCancelled implements Listener {

	public static final EventWaitingCancelled INS = new EventWaitingCancelled();

	private EventWaitingCancelled() {
	}

	@Override
	public void execute(Execution e) {
		if (ServiceFlowEngine.withoutProcInst(e.getRuntime())) {
			return;
		}
		String sql = "DELETE FROM t_isc_sf_waiting_signal WHERE fservice_process_id=? AND factivity_id=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, Arrays.<Object> asList(D.l(e.getRuntime().getId()), e.getId()),
					Arrays.asList(Types.BIGINT, Types.VARCHAR));
		} finally {
			// The connection is released in finally, so a failed delete does not leave it open.
			DbUtil.close(cn, true);
		}
	}

	@Override
	public String toString() {
		return EventWaitingCancelled.class.getSimpleName();
	}
}
