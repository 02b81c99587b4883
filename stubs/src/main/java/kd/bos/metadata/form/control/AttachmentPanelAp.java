package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.metadata.form.control.AttachmentPanelAp，表单上的附件面板控件。 */
public class AttachmentPanelAp extends ControlAp<Object> {

    public AttachmentPanelAp(String key) {
        setKey(key);
    }
}
