/*
 * Every 30 minutes on the master node, finds service flow process instances left in Created,
 * Waiting or Running without change for more than 4 hours. It records an error log for them and
 * sets them to Interrupted in one update. run returns without rescheduling when T_ISC_SF_PROC_INST
 * is not listed in KSQL_USERTABLES, and rechecks after 60 seconds on a non-master node. An error
 * message suggesting a missing table stops further checks.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowProcessInstMonitor implements Task {

	private String id;
	/**
	 * Milliseconds, 14400000 here, whereas the ScheduleManager.submit delays in this class are in
	 * seconds.
	 */
	private int offset = 4 * 3600 * 1000;// 4小时

	ServiceFlowProcessInstMonitor(String accountId) {
		id = "M:" + accountId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		if (isNotReady()) {// 数据表未创建 等清理表创建后才会被触发。
			return;
		}
		if (!JobEngine.isMaster()) {
			ScheduleManager.submit(this, 60);// 只在主节点执行，其他节点稍后再检查
			return;
		}
		boolean exit = false;
		try {

			long now = System.currentTimeMillis();
			// Instances last modified before this moment, more than 4 hours ago, count as stuck.
			Timestamp expire_time = new Timestamp(now - offset);
			List<DataRow> list = searchInactiveTasks(expire_time);
			interruptProcInst(list);
		} catch (Throwable e) {
			logger.warn("ServiceFlowProcessInstMonitor failed.", e);
			String message = e.getMessage();
			if (message != null) {
				exit = message.contains("doesn't exist") || message.contains("unknown");// 表不存在
			}
		} finally {
			if (!exit) {
				// Rechecks every 1800 seconds, so a stuck instance is interrupted between 4 hours
				// and about 4.5 hours after its last change.
				ScheduleManager.submit(this, 30 * 60);
			}
		}
	}

	private static void interruptProcInst(List<DataRow> list) {
		int size = list.size();
		// An empty list issues no update, which also avoids an empty "in ()" list.
		if (size == 0) {
			return;
		}
		// Two extra slots hold the new state and the modification time, which come before the ids.
		List<Object> values = new ArrayList<Object>(size + 2);
		List<Integer> types = new ArrayList<Integer>(size + 2);
		StringBuilder sb = new StringBuilder();
		sb.append("update T_ISC_SF_PROC_INST set fstate = ?,fmodified_time = ? where fid in (");
		values.add("Interrupted");
		types.add(Types.VARCHAR);// 中断
		values.add(new Timestamp(System.currentTimeMillis()));
		types.add(Types.TIMESTAMP);
		List<Long> procInstIds = new ArrayList<Long>(size);
		for (int i = 0; i < size; i++) {
			DataRow e = list.get(i);
			long procInstId = D.l(e.get("fid"));
			if (i > 0) {
				sb.append(',');
			}
			procInstIds.add(procInstId);
			values.add(procInstId);
			sb.append('?');
			types.add(Types.BIGINT);
		}
		sb.append(')');
		// The error logs are written before the state update, so they stay even if the update
		// fails.
		ProcessRuntime.batchSaveErrorLog(procInstIds,
				ResManager.loadKDString("流程实例执行超过4小时未响应，请手动重试。", "ServiceFlowProcessInstMonitor_0",
						"isc-iscb-platform-core", new Object[0]));
		Connection cn = TX.__getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sb.toString(), values, types);
		} finally {
			DbUtil.close(cn, true);
		}
		logger.info(size + "个流程实例重置为中断状态。");
	}

	private boolean isNotReady() {
		Connection cn = null;
		try {
			String sql = "select count(*) as c from KSQL_USERTABLES WHERE KSQL_TABNAME='T_ISC_SF_PROC_INST'";
			cn = TX.__getConnection("ISCB", true);
			return D.i(DbUtil.executeScalar(cn, sql)) == 0;
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static List<DataRow> searchInactiveTasks(Timestamp timestmap) {
		Connection cn = TX.__getConnection("ISCB", false);
		try {
			String sql = "SELECT fid FROM T_ISC_SF_PROC_INST  "
					+ "WHERE fstate in ('Created','Waiting','Running') and fmodified_time < ?";
			return DbUtil.executeList(cn, sql, Collections.singletonList(timestmap),
					Collections.singletonList(Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static Log logger = LogFactory.getLog(ServiceFlowProcessInstMonitor.class);
}
