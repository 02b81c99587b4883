package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobFormInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.service.ServiceFactory;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的后台任务提示点击处理基类 kd.bos.schedule.form.AbstractTaskClick。
 * 宿主为一次后台任务建好它（主页面、作业描述、任务 ID），用户点任务提示时调用 click，任务结束后问 release 是否可丢弃。
 */
public abstract class AbstractTaskClick {

    private IFormView mainView;
    private JobFormInfo jobFormInfo;
    private String taskId;
    private String progressPageId;

    public void init(IFormView mainView, JobFormInfo jobFormInfo, String taskId) {
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public abstract void click(ClickEventArgs e);

    public boolean release() {
        TaskInfo info = queryTask();
        return info == null || info.isTaskEnd();
    }

    public TaskInfo queryTask() {
        return ServiceFactory.getService(ScheduleManager.class).queryTask(taskId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String pageId) {
        this.progressPageId = pageId;
    }
}
