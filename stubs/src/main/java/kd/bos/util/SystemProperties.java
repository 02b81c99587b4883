package kd.bos.util;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.util.SystemProperties，先取系统属性，没有再取环境变量。 */
public class SystemProperties {

    public static String getWithEnv(String key) {
        String v = System.getProperty(key);
        return v != null ? v : System.getenv(key);
    }
}
