/*
 * Declares job type FILE_RESOURCE_IMPORT with one shared factory. The factory rebuilds the job
 * from its stored title and parameter string.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 资源文件导入任务：导入解析任务在导入单据上登记的资源
 */
public class FileResourceImportJob extends AbstractResourceImportJob {

	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "FILE_RESOURCE_IMPORT";
		}

		@Override
		public Job restore(String title, String param) {
			// D.l turns the stored parameter string back into the long bill id; the argument order
			// here is id, then title.
			return new FileResourceImportJob(D.l(param), title);
		}
	};

	public FileResourceImportJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
}
