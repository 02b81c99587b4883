/*
 * Serves as the base for jobs keyed by an import bill id. The id becomes the job's parameter
 * string and is reused as the owner id, so the job can be restored from its parameter and found by
 * its owner.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;

/**
 * 以导入单据为对象的资源文件任务（解析、导入）：任务参数是单据ID，任务的所有者也是该单据
 */
public abstract class AbstractFileResourceJob implements Job {
	private final long id;
	private final String title;

	protected AbstractFileResourceJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	@Override
	public String getParam() {
		return String.valueOf(id);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public long getOwnerId() {
		return id;
	}
}
