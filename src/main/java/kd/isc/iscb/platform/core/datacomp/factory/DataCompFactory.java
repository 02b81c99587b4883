/*
 * Registers data comparison jobs under the type DATA_COMP and rebuilds each job from its stored
 * parameter, the execution record id as text, by creating a DataCompThread.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 数据对比任务的工厂类：参数是数据对比执行记录（isc_data_comp_exe）的ID
 */
public class DataCompFactory implements JobFactory {

	@Override
	public String getType() {
		return "DATA_COMP";
	}

	@Override
	public Job restore(String title, String param) {
		// D.l turns the text parameter into the long execution id.
		return new DataCompThread(D.l(param), title);
	}
}
