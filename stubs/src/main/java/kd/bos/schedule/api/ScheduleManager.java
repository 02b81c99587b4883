package kd.bos.schedule.api;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的调度服务接口 kd.bos.schedule.api.ScheduleManager。
 * 作业（sch_job）与调度计划（sch_schedule）由调用方先存库，再按 ID 启用或停用；dispatch 立即运行一次作业。
 */
public interface ScheduleManager {

    void enableJob(String jobId);

    void disableJob(String jobId);

    void enableSchedule(String scheduleId);

    void disableSchedule(String scheduleId);

    String dispatch(JobInfo jobInfo);

    TaskInfo queryTask(String taskId);

    void stopTask(String taskId);
}
