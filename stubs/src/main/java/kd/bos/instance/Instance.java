package kd.bos.instance;

import java.lang.management.ManagementFactory;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的节点信息 kd.bos.instance.Instance。
 * 取自设置（系统属性或环境变量）：ISC_INSTANCE_ID（默认 JVM 名 pid@host）、ISC_CLUSTER_NAME（默认 cosmic）、
 * ISC_APP_IDS（本节点部署的应用，逗号分隔，默认 iscb）。
 */
public class Instance {

    public static String getInstanceId() {
        return setting("ISC_INSTANCE_ID", ManagementFactory.getRuntimeMXBean().getName());
    }

    public static String getClusterName() {
        return setting("ISC_CLUSTER_NAME", "cosmic");
    }

    public static String[] getAppIds() {
        return setting("ISC_APP_IDS", "iscb").split("\\s*,\\s*");
    }

    private static String setting(String key, String def) {
        String v = System.getProperty(key);
        if (v == null) {
            v = System.getenv(key);
        }
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }
}
