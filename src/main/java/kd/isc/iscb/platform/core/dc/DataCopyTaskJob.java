/*
 * Runs the task-stage split for one batch id as a Job. run delegates to
 * DataCopyTaskStage.doTaskStage, and the nested Factory restores the job from its parameter, which
 * is just the batch id as text.
 */
package kd.isc.iscb.platform.core.dc;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 对一个数据集成分批任务（isc_data_copy_taskstage）执行分批：按分批大小拆成多个执行实例并启动它们
 */
public class DataCopyTaskJob implements Job {

	public static final JobFactory FACTORY = new Factory();

	private final String title;
	private final long batchId;

	public DataCopyTaskJob(String title, long batchId) {
		this.title = title;
		this.batchId = batchId;
	}

	@Override
	public String getParam() {
		// Must stay in the form that Factory.restore parses back with D.l.
		return String.valueOf(batchId);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public long getOwnerId() {
		return batchId;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		DataCopyTaskStage.doTaskStage(batchId);
	}

	private static final class Factory implements JobFactory {

		@Override
		public String getType() {
			return "DataCopyTaskJob";
		}

		@Override
		public Job restore(String title, String param) {
			// The title is kept as given, and the batch id is read back from the text written by
			// getParam.
			return new DataCopyTaskJob(title, D.l(param));
		}

		@Override
		public String getOwnerEntity() {
			return "isc_data_copy_taskstage";
		}
	}
}
