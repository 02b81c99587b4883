package kd.bos.form;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.ShowType，表单的打开方式。 */
public enum ShowType {
    Modal, NonModal, MainNewTabPage
}
