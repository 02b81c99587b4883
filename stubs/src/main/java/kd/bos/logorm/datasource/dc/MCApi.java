package kd.bos.logorm.datasource.dc;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的管理中心配置接口 kd.bos.logorm.datasource.dc.MCApi：Elasticsearch 默认关闭，设置 ISC_ES_ENABLED=true（系统属性或环境变量）才打开。 */
public class MCApi {

    public static MCApi create() {
        return new MCApi();
    }

    public boolean enableElastic(String tenantId, String accountId) {
        String v = System.getProperty("ISC_ES_ENABLED");
        if (v == null) {
            v = System.getenv("ISC_ES_ENABLED");
        }
        return "true".equalsIgnoreCase(v == null ? null : v.trim());
    }
}
