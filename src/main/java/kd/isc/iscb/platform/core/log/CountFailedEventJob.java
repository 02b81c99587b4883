/*
 * Scheduled job that, on the master node only, counts failed events for each event database link
 * over the last 1 and 7 days and stores the totals through EventFailTotalUtil. createCountEventJob
 * submits a single instance per owner id, guarded by a distributed lock and a check for an
 * existing job, to start about five minutes later. run resubmits the same instance three hours
 * ahead whether execute succeeded or not. A failure on one link is stored as a fail record with
 * days -1 and does not stop the other links.
 */
package kd.isc.iscb.platform.core.log;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class CountFailedEventJob implements Job {

	public static final JobFactory FACTORY = new CountFailedEventJobFactory();
	private static Log logger = LogFactory.getLog(CountFailedEventJob.class);
	/**
	 * Hash of a fixed string, so every node gets the same value; it serves as the lock path
	 * suffix, the job owner id and the job param.
	 */
	private static final long id = Math.abs(Hash.mur(new Object[] { "CountFailedEventJob" }));
	private static final List<Integer> DAYSBEFORE = Arrays.asList(1, 7);

	private String param;
	private String title;

	public static void createCountEventJob() {
		try (DLock lock = DLock.create("/isc/iscb/eventcount/" + id).fastMode()) {
			if (JobEngine.existsJobWithOwnerId(id) || !lock.tryLock()) {
				return;
			}
			// 300000 ms is five minutes, plus up to 3000 ms of random jitter.
			Timestamp delay = new Timestamp(System.currentTimeMillis() + 300000 + new SecureRandom().nextInt(3000));
			JobEngine.submit(
					new CountFailedEventJob(ResManager.loadKDString("集成云事件统计后台任务", "CountFailedEventJob_0", "isc-iscb-platform-core", new Object[0]),
							D.s(id)), delay);
		}
	}

	@Override
	public void run() {
		// Non-master nodes return here without resubmitting the job.
		if (!JobEngine.isMaster()) {
			return;
		}
		try {
			execute();
		} catch (Exception e) {
			logger.warn("执行异步刷新事件触发失败汇总任务失败:", e);
		} finally {
			// 10800000 ms is three hours; resubmitting in finally keeps the schedule going after
			// failures.
			Timestamp nextTime = new Timestamp(System.currentTimeMillis() + 10800000L);
			JobEngine.submit(this, nextTime);
		}
	}

	public static void execute() {
		List<Map<String, Object>> dbLinkList = EventFailTotalUtil.getEventDbLinkList();
		for (Map<String, Object> dbLink : dbLinkList) {
			long linkId = D.l(dbLink.get("fid"));
			String dbType = D.s(dbLink.get("fdatabase_type"));
			handleEachConnection(linkId, dbType);
		}
	}

	public static void handleEachConnection(long linkId, String dbType) {
		ConnectionWrapper cn = null;
		// Every push is matched by the pop in finally, even when getIscHub or getConnection
		// throws.
		ConnectionManager.pushResLicense(true);
		try {
			String iscHub = EventFailTotalUtil.getIscHub(linkId, dbType);
			cn = ConnectionManager.getConnection(D.l(linkId));
			// One query and one save per entry in DAYSBEFORE, using the same connection.
			for (int i = 0; i < DAYSBEFORE.size(); i++) {
				Integer daysBefore = DAYSBEFORE.get(i);
				int failTotal = EventFailTotalUtil.queryTotal(cn, iscHub, daysBefore);
				EventFailTotalUtil.saveEventLogTotal(linkId, dbType, daysBefore, failTotal);
			}
		} catch (Throwable e) {
			// Catches Throwable, so errors as well as exceptions end as a fail record for this
			// link only.
			EventFailTotalUtil.saveEventLogFail(linkId, dbType, -1, StringUtil.getCascadeMessage(e));
		} finally {
			ConnectionManager.popResLicense();
			ConnectorUtil.close(cn);
		}
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	public CountFailedEventJob(String title, String param) {
		this.title = title;
		this.param = param;
	}
}
