/*
 * Task that asks JobEngine to dump the stack trace for one job instance and then polls that
 * instance's remark_tag. It dumps again two seconds later, up to three times in all, until the
 * field holds a value.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;

/**
 * 
 * <p>网关任务-堆栈跟踪</p>
 */
public class StackTraceTask implements Task {

	private static Log logger = LogFactory.getLog(StackTraceTask.class);

	private long id;// ISC_JOB_INST 的ID

	public StackTraceTask(long id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return null;// 不提供任务ID
	}

	@Override
	public void run() {
		dumpStackTrace();
	}

	/**
	 * 
	 * <p>转储堆栈｜输出堆栈内容</p>
	 */
	private void dumpStackTrace() {
		int maxCount = 3;
		boolean mark = true;
		// Runs at most three times. For example, if remark_tag is still empty after the first and
		// second dumps, a third dump is taken and the loop ends whatever the result.
		while (mark && maxCount > 0) {
			maxCount--;
			JobEngine.dumpStackTrace(id);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.warn(e.getMessage());
			}
			QFilter filter = new QFilter("id", "=", id);
			DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "remark_tag",
					new QFilter[] { filter });
			// The record is loaded through loadSingleFromCache. D.s must give a non-null value
			// before the loop stops early.
			if (D.s(dataEntity.getString("remark_tag")) != null) {
				mark = false;
			}
		}

	}

}
