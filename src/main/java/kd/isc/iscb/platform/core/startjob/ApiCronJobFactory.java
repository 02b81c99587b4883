/*
 * Rebuilds an ApiCronJob from a JSON parameter with the keys schedule, count, id, title and
 * expireTime; the title comes from that JSON, not from the title argument. The owner entity is
 * ISC_CALL_API_BY_TIMER from Const.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * ApiCronJob 的工厂：从任务参数恢复定时任务
 */
public class ApiCronJobFactory implements JobFactory, Const {

	@Override
	public String getType() {
		return "API_CRON_JOB";
	}

	@Override
	public Job restore(String title, String param) {
		Map<?, ?> map = (Map<?, ?>) Json.toObject(param);
		return new ApiCronJob(D.s(map.get("schedule")), D.l(map.get("count")), D.l(map.get("id")), D.s(map.get("title")),
				D.l(map.get("expireTime")));
	}

	@Override
	public String getOwnerEntity() {
		return ISC_CALL_API_BY_TIMER;
	}
}
