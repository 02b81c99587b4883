/*
 * Per-account startup task that wires up the integration runtime. run calls initEnv. initEnv
 * initializes listeners, consumers and the hub binding cache, then queues job-engine and cleanup
 * tasks on ScheduleManager with randomized delays. One queued task registers the open API services
 * and refreshes license data.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.util.Random;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.DcTriggerApiDispatcher;
import kd.isc.iscb.platform.core.api.IntegrateObjectApiDispatcher;
import kd.isc.iscb.platform.core.api.IntegrateSchemaApiDispatcher;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.connector.ischub.HubEventBindingCache;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.connector.self.IscBizListener;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.mq.MessageConsumer;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.c.JobMutexLoader;
import kd.isc.iscb.platform.core.job.c.JobServerCleaner;
import kd.isc.iscb.platform.core.job.c.JobServerMonitor;
import kd.isc.iscb.platform.core.job.c.JobServerState;
import kd.isc.iscb.platform.core.job.pbc.PbcInstCleaner;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.dt.D;

public class DataCopyEnv implements Task {
	private static Log logger = LogFactory.getLog(DataCopyEnv.class);
	private static Random rnd = new Random();
	private String id;
	
	/**
	 * Idempotent by number: if an open_apiservice record "IscServiceDispatcher" already exists,
	 * nothing is written. Otherwise a record is built that routes /app/iscb/IscServiceDispatcher
	 * to the plugin class, created by the current user, and saved through ExecutionData.
	 */
	public static void registerIscServiceApi() {
		QFilter filter = new QFilter("number", "=", "IscServiceDispatcher");
		DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[] {filter});
		if (svc != null) return;
		svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
		svc.set("number", "IscServiceDispatcher");
		svc.set("name", ResManager.loadKDString("集成云服务调用转发器", "DataCopyEnv_0", "isc-iscb-platform-core", new Object[0]));  
		svc.set("appid", "TV3/VDJ86RC");
		svc.set("apiservicetype", Integer.valueOf(2));
		svc.set("enable", Integer.valueOf(1));
		svc.set("status", "C");
		svc.set("urlformat", "/app/iscb/IscServiceDispatcher");
		svc.set("reqtype", Integer.valueOf(0));
		svc.set("reptype", Integer.valueOf(0));
		svc.set("httpmethod", Integer.valueOf(1));
		svc.set("contenttype", Integer.valueOf(0));
		svc.set("creator", RequestContext.get().getUserId());
		svc.set("createtime", new Timestamp(System.currentTimeMillis()));
		String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.connector.ierp.IscServiceDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
		svc.set("plugin", plugin);
		ExecutionData.execute(svc, "save");
	}

	@Override
	public void run() {
		try {
			initEnv();
		} catch (Exception e) {
			// Exceptions from initEnv are passed to D.e and rethrown, so a failure escapes run
			// instead of being swallowed.
			throw D.e(e);
		}
	}


	private static void initEnv() {
		// These three init steps each catch and log their own Throwable, so none of them can stop
		// the scheduling below.
		initBizListener();
		initMessageConsumers();
		initHubBindingCache();
		// JOB SCHEDULER
		ScheduleManager.submit(new JobServerState(), rnd.nextInt(100) + 10);
		ScheduleManager.submit(new JobServerMonitor(), rnd.nextInt(100) + 120);
		ScheduleManager.submit(new JobMutexLoader(), rnd.nextInt(100) + 120);
		ScheduleManager.submit(new JobServerCleaner(), rnd.nextInt(500) + 1800);
		// The job engine is notified at a time 240000 to 299999 ms after now.
		JobEngine.notify(System.currentTimeMillis() + rnd.nextInt(60000) + 240000L);
		
		// API registration and license refresh run in their own task with a delay of 50 to 549,
		// not inline during startup.
		ScheduleManager.submit(createOtherJob(), rnd.nextInt(500) + 50);
		
		ApiInvokeStat.initTimerTask();
		
		IscConsumeInfo.initConsumeRecordJob();
		CountFailedEventJob.createCountEventJob();

		ScheduleManager.submit(new DataStreamCleanerTask(), rnd.nextInt(240) + 3600);
		ScheduleManager.submit(new PbcInstCleaner(), rnd.nextInt(240) + 1800);
	}

	private static void initHubBindingCache() {
		try {
			HubEventBindingCache.resetCache();
		} catch (Throwable t) {
			logger.warn("initHubBindingCache failed", t);
		}
	}

	private static void initMessageConsumers() {
		try {
			MessageConsumer.init();
		} catch (Throwable t) {
			logger.warn("MessageConsumer.init() failed", t);
		}
	}

	private static void initBizListener() {
		try {
			IscBizListener.init();
		} catch (Throwable t) {
			logger.warn("IscBizListener.init() failed", t);
		}
	}

	private static Task createOtherJob() {
		// Each call creates a task with a fresh random UUID id, so repeated calls never produce
		// the same id.
		return new Task() {
			@Override
			public void run() {
				DataCopyEnv.doOtherJob();
			}
			@Override
			public String getId() {
				return id;
			}
			private String id = UUID.randomUUID().toString();
		};
	}

	private static void doOtherJob() {
		registerIscServiceApi();
		IntegrateSchemaApiDispatcher.registerApiService();
		IntegrateObjectApiDispatcher.registerApiService();
		DcTriggerApiDispatcher.registerApiService();
		LicenseCache.asyncRefreshTenant();
	}

	@Override
	public String getId() {
		return id;
	}

	public DataCopyEnv(String accountId) {
		// The id is "INIT_" followed by the account id passed in.
		this.id = "INIT_" + accountId;
	}
}
