package kd.isc.iscb.platform.core.dc.f;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.Counter;

/**
 * 数据导入、导出任务的基类：持有任务单据、方案配置和计数器
 */
public abstract class DataFileJob implements Job {

	private final String title;
	protected final DataFileAction action;
	protected final String jobId;
	protected final DynamicObject job;
	protected final JobCounter counter = new JobCounter();
	protected DataFileSchema param;
	protected volatile ExecutionStatus status = ExecutionStatus.CREATE;

	protected DataFileJob(String title, Object jobId, DataFileAction action) {
		this.title = title;
		this.action = action;
		this.jobId = D.s(jobId);
		this.job = BusinessDataServiceHelper.loadSingle(D.l(jobId), action.getJobFormId());
	}

	protected DataFileJob(DynamicObject job, DataFileAction action) {
		this.action = action;
		this.job = job;
		this.jobId = D.s(job.getPkValue());
		this.title = action.getJobTitle(job.getDynamicObject("trigger").getString("number"));
	}

	@Override
	public String getParam() {
		return jobId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public DataFileAction getAction() {
		return action;
	}

	public DynamicObject getJob() {
		return job;
	}

	public Counter getCounter() {
		return counter;
	}

	/** 任务是否已结束（计数刷新任务据此停止） */
	public boolean isFinished() {
		return status != ExecutionStatus.CREATE && status != ExecutionStatus.EXECUTIONING;
	}

	@Override
	public Progress getRealtimeProgress() {
		int done = counter.getSuccessCount() + counter.getFailedCount() + counter.getIgnoredCount();
		int total = counter.getTotalCount();
		return new Progress(total > done ? total : done + 1, done, null);
	}

	/** 标记数据处理失败 */
	protected void setFailedAction(Map<String, Object> data, Throwable e) {
		if (data != null) {
			data.put("$action", SaveDataType.FAILED);
		}
	}

	/** 按单行数据的处理结果刷新计数 */
	protected void refreshCounter(Map<String, Object> data) {
		Object action = data == null ? null : data.get("$action");
		if (action instanceof SaveDataType) {
			tarActionHandle((SaveDataType) action);
		} else if (action != null) {
			tarActionHandle(SaveDataType.valueOf(action.toString()));
		} else {
			tarActionHandle(SaveDataType.UNKNOWN);
		}
	}

	protected void tarActionHandle(SaveDataType action) {
		if (action == SaveDataType.FAILED) {
			counter.incFailedCount(1);
		} else if (action == SaveDataType.NOP) {
			counter.incIgnoredCount(1);
		} else {
			counter.incSuccessCount(1);
		}
	}

	/**
	 * 数据文件任务的计数器：目标回滚后，已成功的数据计为失败
	 */
	public static class JobCounter extends Counter {

		public synchronized void rollback() {
			int success = getSuccessCount();
			incSuccessCount(-success);
			incFailedCount(success);
		}
	}
}
