package kd.bos.dataentity.resource;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的多语言资源 kd.bos.dataentity.resource.ResManager，返回传入的中文文本（有参数时格式化）。 */
public class ResManager {

    /**
     * Key and project are ignored here, unlike the host, which looks the text up by key for the
     * current language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
