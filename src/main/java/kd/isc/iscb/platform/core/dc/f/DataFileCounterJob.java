package kd.isc.iscb.platform.core.dc.f;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;

/**
 * 定时把执行中的数据导入导出任务的计数刷新到任务单据上，任务结束后停止
 */
public class DataFileCounterJob implements Task {

	private static final Log logger = LogFactory.getLog(DataFileCounterJob.class);
	private static final int INTERVAL_SECONDS = 5;

	private final DataFileJob job;

	public DataFileCounterJob(DataFileJob job) {
		this.job = job;
	}

	@Override
	public String getId() {
		return "DataFileCounter_" + job.getParam();
	}

	@Override
	public void run() {
		if (job.isFinished()) {
			return;
		}
		try {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(job.getJob().getPkValue(),
					job.getAction().getJobFormId());
			if (obj != null) {
				DataFileJobLogger.refreshCounter(obj, job.getCounter());
				SaveServiceHelper.save(new DynamicObject[] { obj });
			}
		} catch (Throwable e) {
			logger.warn("DataFileCounterJob(" + job.getParam() + ") refresh failed.", e);
		}
		if (!job.isFinished()) {
			ScheduleManager.submit(this, INTERVAL_SECONDS);
		}
	}
}
