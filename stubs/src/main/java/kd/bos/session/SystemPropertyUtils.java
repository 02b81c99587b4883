package kd.bos.session;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.session.SystemPropertyUtils：先取租户专属的 "租户ID_key"，再取 key（系统属性，然后环境变量）。 */
public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        String v = tenantId == null ? null : get(tenantId + "_" + key);
        return v != null ? v : get(key);
    }

    private static String get(String key) {
        String v = System.getProperty(key);
        return v != null ? v : System.getenv(key);
    }
}
