package kd.bos.lang;

import kd.bos.context.RequestContext;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的语言枚举 kd.bos.lang.Lang，get() 取当前请求上下文的语言。 */
public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        Lang lang = rc == null ? null : rc.getLang();
        return lang == null ? zh_CN : lang;
    }
}
