/*
 * Terminates service flow process instances: a conditional database update claims the instance,
 * and only when it succeeds is the runtime loaded and terminated.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public abstract class AbstractProcessJobFactory implements JobFactory {
	@Override
	public final void cancel(long procInstId) {// 作废
		terminate(procInstId);
	}

	public static boolean terminate(long procInstId) {
		if (setTerminated(procInstId)) {
			innerTerminate(procInstId);
			return true;
		}
		return false;
	}

	private static void innerTerminate(long procInstId) {
		try {
			FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
			if (!runtime.isClosed()) {
				runtime.terminate();
			}
		} catch (Throwable e) {
			// A failure while terminating the runtime is saved as the instance's error state, with
			// no runtime, instead of propagating; terminate still returns true.
			ProcessRuntime.saveState(procInstId, null, e);
		}
	}

	private static boolean setTerminated(long procInstId) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Only instances in Created, Waiting, Interrupted or Ignored are switched, so for any
			// other state the update changes no row, false is returned and the instance is left as
			// it is.
			String sql = "UPDATE t_isc_sf_proc_inst SET fstate='Terminated', fmodified_time=?  WHERE fid=? AND fstate IN('Created','Waiting','Interrupted','Ignored')";
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql, D.asList(now, procInstId), D.asList(Types.TIMESTAMP, Types.BIGINT));
			return affected > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
