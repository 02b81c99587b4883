package kd.bos.form.events;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.events.BeforeDoOperationEventArgs，表单执行操作前的事件参数，插件可取消该操作。 */
public class BeforeDoOperationEventArgs {

    private final Object source;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }
}
