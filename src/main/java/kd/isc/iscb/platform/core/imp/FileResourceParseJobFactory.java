/*
 * Rebuilds FILE_RESOURCE_PARSE jobs from their stored title and parameter, converting the
 * parameter string into the long bill id passed to FileResourceParseJob.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 资源文件解析任务的工厂类：参数是导入单据的ID
 */
public class FileResourceParseJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "FILE_RESOURCE_PARSE";
	}

	@Override
	public Job restore(String title, String param) {
		return new FileResourceParseJob(D.l(param), title);
	}
}
