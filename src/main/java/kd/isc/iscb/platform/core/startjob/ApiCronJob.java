/*
 * A scheduled job that, when it fires, runs an API timer task for one trigger id.
 * CronJobUtil.enable builds it with a count of 1 and an expiry, then submits it to the job engine.
 * getParam serializes id, schedule, title, count and expiry to JSON, and getFactory returns the
 * shared factory that goes with that form.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ApiTimerTask;
import kd.isc.iscb.util.misc.Json;

public class ApiCronJob extends AbstractCronJob implements Const {

	public static final JobFactory FACTORY = new ApiCronJobFactory();

	private long id;
	private String title;

	public ApiCronJob(String expression, long count, long id, String title, long expireTime) {
		super(expression, count, expireTime);
		this.id = id;
		this.title = title;
	}

	@Override
	public String getParam() {
		Map<String, Object> param = new HashMap<String, Object>(5);
		param.put("id", id);
		param.put("schedule", getSchedule());
		param.put("title", title);
		param.put("count", getCount());
		param.put("expireTime", getExpireTime());
		return Json.toString(param);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// Runs on the current thread's request context and passes the trigger id under the key
		// apiTriggerId, the only parameter the task gets.
		RequestContext current = RequestContext.get();
		ApiTimerTask task = new ApiTimerTask();
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("apiTriggerId", id);
		task.execute(current, params);
	}

	@Override
	public long getOwnerId() {
		return id;
	}

}
