package kd.bos.url;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.url.UrlService，站点地址取设置 ISC_DOMAIN_URL（系统属性或环境变量，默认 http://localhost:8080/ierp）。 */
public class UrlService {

    public static String getDomainContextUrl() {
        String v = System.getProperty("ISC_DOMAIN_URL");
        if (v == null) {
            v = System.getenv("ISC_DOMAIN_URL");
        }
        if (v == null || v.trim().isEmpty()) {
            return "http://localhost:8080/ierp";
        }
        v = v.trim();
        return v.endsWith("/") ? v.substring(0, v.length() - 1) : v;
    }
}
