package kd.bos.dataentity.entity;

import java.util.HashMap;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.entity.LocaleString，按语言保存文本，取值默认中文（zh_CN）。 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(DEFAULT_LANG);
        if (v == null && !isEmpty()) {
            for (String s : values()) {
                if (s != null) {
                    return s;
                }
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(DEFAULT_LANG);
    }

    /** 默认语言（中文）的文本。 */
    public String getDefaultItem() {
        return get(DEFAULT_LANG);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
