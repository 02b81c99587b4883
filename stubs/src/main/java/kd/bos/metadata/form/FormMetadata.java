package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.metadata.form.FormMetadata，一个表单的运行时元数据：表单标识及其控件。 */
public class FormMetadata {

    private final String key;
    private final List<ControlAp<?>> items = new ArrayList<ControlAp<?>>();

    public FormMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
