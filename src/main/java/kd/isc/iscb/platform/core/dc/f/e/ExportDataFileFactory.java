package kd.isc.iscb.platform.core.dc.f.e;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 数据导出任务的工厂类：参数是导出任务的ID
 */
public class ExportDataFileFactory implements JobFactory {

	@Override
	public String getType() {
		return "EXPORT_DATA_FILE";
	}

	@Override
	public Job restore(String title, String param) {
		return new ExportDataFileJob(title, param);
	}
}
