/*
 * Restores event waiting jobs of type SF_EVENT_WAITING, owned by the process instance entity. The
 * stored parameter text must parse as an int, or restore throws NumberFormatException.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 服务流程事件等待任务的工厂类：参数是事件的哈希码
 */
public class EventWaitingJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SF_EVENT_WAITING";
	}

	@Override
	public Job restore(String title, String param) {
		return new EventWaitingJob(Integer.parseInt(param), title);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_sf_proc_inst";
	}
}
