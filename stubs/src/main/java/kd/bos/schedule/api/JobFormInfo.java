package kd.bos.schedule.api;

import kd.bos.form.CloseCallBack;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的前台作业描述 kd.bos.schedule.api.JobFormInfo：作业、进度窗标题和关闭回调。 */
public class JobFormInfo {

    private JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
