package kd.bos.login.utils;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.login.utils.SystemPropertyUtils，与 kd.bos.session.SystemPropertyUtils 同样按租户取设置。 */
public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return kd.bos.session.SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }
}
