package kd.isc.iscb.platform.core.dc.f.i;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 数据导入任务的工厂类：参数是导入任务的ID
 */
public class ImportDataFileFactory implements JobFactory {

	@Override
	public String getType() {
		return "IMPORT_DATA_FILE";
	}

	@Override
	public Job restore(String title, String param) {
		return new ImportDataFileJob(title, param);
	}
}
