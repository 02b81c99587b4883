/*
 * Periodically re-tests every configured database link and records state changes. run only acts on
 * the master job node; other nodes re-submit the task after a delay of 60. On the master,
 * executeTestLinks tests each link and compares the result ("S" or "F") with the stored state.
 * When the state differs, it saves the new state and writes a hub event through saveHubEvent.
 * Either way, the task re-submits itself with a delay of 900.
 */
package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ischub.EventUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.util.DblinkMessageUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 连接配置定时测试连通性
 * 1、定时重新测试数据库连接
 * 2、变化时通知HUB事件
 */

public class DataBaseLinkStateMonitor implements Task {
	private static Log logger = LogFactory.getLog(DataBaseLinkStateMonitor.class);
	private String id;

	/**
	 * The "M:" prefix keeps this task's id apart from DataCopyEnv's "INIT_" id for the same
	 * account.
	 */
	DataBaseLinkStateMonitor(String accountId) {
		this.id = "M:" + accountId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		if (!JobEngine.isMaster()) {
			ScheduleManager.submit(this, 60);
			return;
		}
		try {
			logger.warn("开始执行连接配置检测。");
			executeTestLinks();
		}  finally {
			// Re-submission sits in finally, so the monitor keeps running even when
			// executeTestLinks throws partway through the links.
			ScheduleManager.submit(this, 900);
		}
	}

	public void executeTestLinks() {
		// Only id, number and state are loaded for the list; the full record is reloaded per link
		// below for messaging and event logging.
		DynamicObject[] dataBaseLinks = BusinessDataServiceHelper.load("isc_database_link", "id,number,state", new QFilter[] {});
		for (DynamicObject dataBaseLink : dataBaseLinks) {
			String state = "S";
			DynamicObject dblink = BusinessDataServiceHelper.loadSingle(dataBaseLink.getLong("id"), "isc_database_link");
			Throwable error = null;
			try {
				// Any Throwable from the test counts as failure. The error is handed to
				// DblinkMessageUtil and kept so the hub event can carry it.
				ConnectionManager.test(D.l(dataBaseLink.getPkValue()));
			} catch (Throwable e) {
				state = "F";
				DblinkMessageUtil.checkAndSendMessage(dblink,e);
				error = e;
			}
			// A null or unfamiliar stored state never equals "S" or "F", so a link's first check
			// always counts as a change and triggers an event.
			if (!state.equals(dataBaseLink.getString("state"))) {
				logger.info("连接【" + dataBaseLink.getString("number") + "】当前状态：" + state + ",上次状态：" + dataBaseLink.getString("state") + ",触发HUB事件");
				dataBaseLink.set("state", state);
				SaveServiceHelper.update(dataBaseLink);
				saveHubEvent(state, dblink, error);
			} else {
				logger.info("连接【" + dataBaseLink.getString("number") +"】状态" + dataBaseLink.getString("state") + ",没发生变化，故忽略HUB事件");
			}
		}
	}

	private void saveHubEvent(String state, DynamicObject dblink, Throwable error){
		try {
			String action = "S".equals(state)? "valid" : "invalid";
			// Failures here are only logged, so one bad event write does not stop the loop over
			// the remaining links.
			EventUtil.saveDsTriggerEventLog(action, dblink, error);
		} catch (Throwable e) {
			logger.error("保存集成云HUB事件失败:", e);
		}
	}

}
