package kd.bos.dataentity.entity;

import java.util.Map;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.entity.ILocaleString，多语言文本（语言 -> 文本）。 */
public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();
}
