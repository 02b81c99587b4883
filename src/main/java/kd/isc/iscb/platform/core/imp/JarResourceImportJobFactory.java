/*
 * Rebuilds JAR_RESOURCE_IMPORT jobs by passing the stored title and the raw, unconverted parameter
 * string to JarResourceImportJob.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 预置资源（jar包内）导入任务的工厂类：参数是资源所在的包路径
 */
public class JarResourceImportJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "JAR_RESOURCE_IMPORT";
	}

	@Override
	public Job restore(String title, String param) {
		return new JarResourceImportJob(title, param);
	}
}
