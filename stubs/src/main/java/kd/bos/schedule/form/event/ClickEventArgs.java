package kd.bos.schedule.form.event;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的任务提示点击事件参数 kd.bos.schedule.form.event.ClickEventArgs：处理完后是否清掉该任务提示。 */
public class ClickEventArgs {

    private boolean clearTask;

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
