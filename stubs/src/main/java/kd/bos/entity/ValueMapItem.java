package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.ValueMapItem，下拉项（值与显示名称）。 */
public class ValueMapItem {
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
