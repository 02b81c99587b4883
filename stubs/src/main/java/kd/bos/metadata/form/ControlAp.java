package kd.bos.metadata.form;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.metadata.form.ControlAp，表单设计元数据中的一个控件（按标识）。 */
public abstract class ControlAp<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
