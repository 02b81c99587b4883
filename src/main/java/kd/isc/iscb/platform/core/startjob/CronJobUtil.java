/*
 * Starts and stops cron-driven jobs for a trigger record. enable finds the first fire time after
 * the later of now and the active time, and compares it with the expiry. If the first run comes
 * before the expiry, it submits a FlowCronJob, TriggerCronJob or ApiCronJob by trigger type;
 * otherwise it throws. disable refuses while a job with that owner id is running or waiting, then
 * drops the others. isIscScheduleEnable reads a per-tenant switch.
 */
package kd.isc.iscb.platform.core.startjob;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

import org.quartz.CronExpression;

public class CronJobUtil implements Const {

	/**
	 * Property key that isIscScheduleEnable looks up per tenant.
	 */
	public static final String IS_ISC_SCHEDULE_ENABLE = "IS_ISC_SCHEDULE_ENABLE";

	public static void enable(String triggerType, String cron, Timestamp activeTime, Timestamp passiveTime, long id, String title, long userId) {
        Timestamp scheduledTime = getNextTimestamp(cron, activeTime);
        long expireTime = getExpireTime(passiveTime);
        // A first run at or after the expiry is rejected, so a cron firing daily whose next fire
        // time falls after passiveTime ends in the KDBizException below.
        if (scheduledTime.getTime() < expireTime) {
            Job job;
            // Each branch submits with count 1 and the same expiry under the given user, then
            // returns; an unknown trigger type falls through to the exception.
            if (ISC_SERVICE_FLOW.equals(triggerType)) {
                job = new FlowCronJob(cron, 1L, id, title, expireTime);
                JobEngine.submitX(job, scheduledTime, userId);
                return;
            }
            if (ISC_DATA_COPY_TRIGGER.equals(triggerType)) {
                job = new TriggerCronJob(cron, 1L, id, title, expireTime);
                JobEngine.submitX(job, scheduledTime, userId);
                return;
            }
            if (ISC_CALL_API_BY_TIMER.equals(triggerType)) {
                job = new ApiCronJob(cron, 1L, id, title, expireTime);
                JobEngine.submitX(job, scheduledTime, userId);
                return;
            }
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持的定时任务类型：%s","CronJobUtil_5","isc-iscb-platform-core",new Object[0]), triggerType));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        throw new KDBizException(String.format(
        		ResManager.loadKDString("启用失败，当前启动方案下次执行计划时间【%1$s】大于所配置的过期时间【%2$s】，无效定时任务，请重新配置。","CronJobUtil_6","isc-iscb-platform-core",new Object[0]), 
        		sdf.format(new java.util.Date(scheduledTime.getTime())), sdf.format(new java.util.Date(expireTime))));
    }


	private static long getExpireTime(Timestamp passiveTime) {
        Calendar calendar = Calendar.getInstance();
        // With no passive time, the expiry defaults to 31 December 9999 (month index 11) at the
        // current time of day, so the job effectively never expires.
        calendar.set(9999, 11, 31);
        return passiveTime!=null?passiveTime.getTime():calendar.getTime().getTime();
    }

	public static boolean isIscScheduleEnable() {
        String property = SystemPropertyUtils.getProptyByTenant(IS_ISC_SCHEDULE_ENABLE, RequestContext.get().getTenantId());
        String value = D.s(property);
        // A null value counts as enabled; otherwise only "true", in any letter case, enables
        // scheduling.
        return value == null || "true".equalsIgnoreCase(value);
    }

	private static Timestamp getNextTimestamp(String cron, Timestamp activeTime) {
		CronExpression cronEx = null;
		try {
			cronEx= new CronExpression(cron);
		} catch (ParseException e) {
		}
		assert cronEx!=null;
		// The search starts from the later of now and activeTime, so a future active time delays
		// the first run and a past one is ignored.
		long now = activeTime!=null?Math.max(System.currentTimeMillis(), activeTime.getTime()):System.currentTimeMillis();
		java.util.Date from = new Date(now);
		java.util.Date next = cronEx.getNextValidTimeAfter(from);
		return D.t(next.getTime());
	}

	public static void disable(long id) {
		// The body always throws, so this works as a single check: any running or waiting job for
		// the id blocks the change; otherwise jobs that are not running are dropped.
		while(JobEngine.existsRunningJobWithOwnerId(id)){
			throw new IscBizException(String.format(ResManager.loadKDString("当前存在执行中或等待中的关联任务，请等待后台任务执行完成或撤销该任务后，进行启用/禁用操作。任务的ownerId是：%s","CronJobUtil_7","isc-iscb-platform-core",new Object[0]), id));
		}
		JobEngine.dropNoRunningJobByOwnerId(id);
	}
}
