package kd.bos.service.lookup;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.service.lookup.ServiceLookup：查某应用的服务部署在哪个应用里。
 * 设置 ISC_SERVICE_APP_&lt;appId&gt;（系统属性或环境变量）可指定，否则就是它自己。
 */
public class ServiceLookup {

    public static String getServiceAppId(String appId) {
        String v = System.getProperty("ISC_SERVICE_APP_" + appId);
        if (v == null) {
            v = System.getenv("ISC_SERVICE_APP_" + appId);
        }
        return v == null || v.trim().isEmpty() ? appId : v.trim();
    }
}
