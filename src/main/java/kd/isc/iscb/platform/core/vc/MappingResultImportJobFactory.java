/*
 * Registers jobs of type MAPPING_RESULT_IMPORT and restores them from their stored title and
 * parameter; the job constructor takes the parameter first and the title second, the reverse of
 * restore's order.
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 值映射结果导入任务的工厂类
 */
public class MappingResultImportJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "MAPPING_RESULT_IMPORT";
	}

	@Override
	public Job restore(String title, String param) {
		return new MappingResultImportJob(param, title);
	}
}
