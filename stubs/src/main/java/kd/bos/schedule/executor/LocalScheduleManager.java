package kd.bos.schedule.executor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.CronExpression;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的调度服务实现（ServiceFactory 里 ScheduleManager 的实现）。
 * 启用作业时读 sch_job（classname、params JSON、entryentity 的 paramname/paramvalue、runbyuser），
 * 启用计划时读 sch_schedule（job、plan 的 Quartz cron、starttime、endtime），按 cron 到点在后台线程里运行作业；
 * 运行用启用者请求上下文的副本（用户换成 runbyuser），每次运行记一条 TaskInfo。
 */
public class LocalScheduleManager implements ScheduleManager {

    private static final Log log = LogFactory.getLog(LocalScheduleManager.class);

    private static final class Job {
        String id;
        String className;
        Map<String, Object> params;
        RequestContext ctx;
    }

    private static final Map<String, Job> JOBS = new ConcurrentHashMap<String, Job>();
    private static final Map<String, ScheduledFuture<?>> PLANS = new ConcurrentHashMap<String, ScheduledFuture<?>>();
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<String, TaskInfo>();

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(daemon("schedule-timer"));
    private static final ExecutorService RUNNERS = Executors.newCachedThreadPool(daemon("schedule-task"));

    private static ThreadFactory daemon(final String name) {
        final AtomicInteger seq = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    @Override
    public void enableJob(String jobId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(jobId, "sch_job");
        Job job = new Job();
        job.id = jobId;
        job.className = obj.getString("classname");
        job.params = new HashMap<String, Object>();
        Iterable<DynamicObject> entries = obj.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject e : entries) {
                job.params.put(e.getString("paramname"), e.get("paramvalue"));
            }
        }
        String json = obj.getString("params");
        if (json != null && !json.trim().isEmpty()) {
            job.params.putAll(JSON.parseObject(json));
        }
        RequestContext rc = RequestContext.get();
        job.ctx = rc == null ? RequestContext.create(false) : rc.copy();
        Object user = obj.get("runbyuser");
        if (user instanceof DynamicObject) {
            user = ((DynamicObject) user).getPkValue();
        }
        if (user != null && !"0".equals(String.valueOf(user))) {
            job.ctx.setUserId(String.valueOf(user));
        }
        JOBS.put(jobId, job);
    }

    @Override
    public void disableJob(String jobId) {
        JOBS.remove(jobId);
    }

    @Override
    public void enableSchedule(final String scheduleId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(scheduleId, "sch_schedule");
        Object job = obj.get("job");
        final String jobId = String.valueOf(job instanceof DynamicObject ? ((DynamicObject) job).getPkValue() : job);
        final CronExpression cron;
        try {
            cron = new CronExpression(obj.getString("plan"));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad cron of schedule " + scheduleId + ": " + obj.getString("plan"), e);
        }
        final Date start = (Date) obj.get("starttime");
        final Date end = (Date) obj.get("endtime");
        cancel(scheduleId);
        planNext(scheduleId, jobId, cron, start, end);
    }

    @Override
    public void disableSchedule(String scheduleId) {
        cancel(scheduleId);
    }

    @Override
    public String dispatch(JobInfo jobInfo) {
        RequestContext rc = RequestContext.get();
        TaskInfo info = new TaskInfo(UUID.randomUUID().toString(), jobInfo.getId());
        TASKS.put(info.getId(), info);
        submit(info, jobInfo.getTaskClassname(), jobInfo.getParams(), rc == null ? null : rc.copy());
        return info.getId();
    }

    @Override
    public TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    @Override
    public void stopTask(String taskId) {
        TaskInfo info = TASKS.get(taskId);
        if (info != null) {
            info.setStopRequested(true);
        }
    }

    private void cancel(String scheduleId) {
        ScheduledFuture<?> f;
        synchronized (PLANS) {
            f = PLANS.remove(scheduleId);
        }
        if (f != null) {
            f.cancel(false);
        }
    }

    private void planNext(final String scheduleId, final String jobId, final CronExpression cron, final Date start, final Date end) {
        Date from = new Date();
        if (start != null && start.after(from)) {
            from = start;
        }
        final Date next = cron.getNextValidTimeAfter(from);
        if (next == null || (end != null && next.after(end))) {
            PLANS.remove(scheduleId);
            return;
        }
        long delay = Math.max(0, next.getTime() - System.currentTimeMillis());
        final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        synchronized (PLANS) {
            self[0] = TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (PLANS) {
                        if (PLANS.get(scheduleId) != self[0]) {
                            return; // 已停用或已重新启用
                        }
                    }
                    Job job = JOBS.get(jobId);
                    if (job != null) {
                        TaskInfo info = new TaskInfo(UUID.randomUUID().toString(), jobId);
                        TASKS.put(info.getId(), info);
                        submit(info, job.className, new HashMap<String, Object>(job.params), job.ctx.copy());
                    } else {
                        log.info("调度计划 " + scheduleId + " 到点，但作业 " + jobId + " 未启用，跳过");
                    }
                    synchronized (PLANS) {
                        if (PLANS.get(scheduleId) == self[0]) {
                            planNext(scheduleId, jobId, cron, start, end);
                        }
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
            PLANS.put(scheduleId, self[0]);
        }
    }

    private void submit(final TaskInfo info, final String className, final Map<String, Object> params, final RequestContext ctx) {
        RUNNERS.execute(new Runnable() {
            @Override
            public void run() {
                runTask(info, className, params, ctx);
            }
        });
    }

    private static void runTask(TaskInfo info, String className, Map<String, Object> params, RequestContext ctx) {
        RequestContext.set(ctx);
        info.setStatus(TaskInfo.RUNNING);
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).newInstance();
            task.taskInfo = info;
            task.execute(ctx, params == null ? new HashMap<String, Object>() : params);
            info.setProgress(100);
            info.setStatus(TaskInfo.COMPLETED);
        } catch (Throwable e) {
            boolean stopped = e instanceof KDException && ((KDException) e).getErrorCode() != null
                    && AbstractTask.STOPPED.equals(((KDException) e).getErrorCode().getCode());
            if (stopped) {
                info.setStatus(TaskInfo.ABORTED);
                info.setStatusDesc(e.getMessage());
            } else {
                log.error("调度任务 " + className + "（" + info.getId() + "）运行失败", e);
                info.setFailureReason(String.valueOf(e.getMessage() == null ? e : e.getMessage()));
                info.setStatus(TaskInfo.FAILED);
            }
        } finally {
            RequestContext.set(null);
        }
    }
}
