/*
 * Turns TimerWaitingJob parameters into JSON for the job engine and rebuilds jobs from it.
 * toString writes the index, process instance id, execution id, light flag and mutex under short
 * keys. restore reads those same keys back and rebuilds the job, so both methods must keep the key
 * names in step. One shared instance is exposed and the constructor is private.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class TimerWaitingJobFactory extends AbstractProcessJobFactory {

	public static final JobFactory INSTANCE = new TimerWaitingJobFactory();

	/**
	 * The methods spell these keys as literals rather than using the constants, and "light" and
	 * "job_mutex" have no constant.
	 */
	private static final String EXECUTION = "e";
	private static final String PROCESS = "p";
	private static final String INDEX = "i";

	private TimerWaitingJobFactory() {
	}

	@Override
	public String getType() {
		return "SF_TIMER_WAITING";
	}

	@Override
	public Job restore(String title, String param) {
		Map<?, ?> map = (Map<?, ?>) Json.toObject(param);
		int index = D.i(map.get("i"));
		long procInstId = D.l(map.get("p"));
		String executionId = D.s(map.get("e"));
		boolean isLight = D.x(map.get("light"));
		long jobMutex = D.l(map.get("job_mutex"));

		return new TimerWaitingJob(title, index, procInstId, executionId, isLight, jobMutex);
	}

	static String toString(int index, long procInstId, String executionId, boolean isLight, long jobMutex) {
		Map<String, Object> map = new HashMap();
		map.put("i", index);
		map.put("p", procInstId);
		map.put("e", executionId);
		map.put("light", isLight);
		map.put("job_mutex", jobMutex);
		return Json.toString(map, true);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_sf_proc_inst";
	}
}
