/*
 * A connection factory that accepts a bound script (app, platform, class, version, extra); webhook
 * push is off by default.
 */
package kd.isc.iscb.platform.core.connector;

public interface ExtensibleConnectionFactory extends ConnectionFactory {

    void bindScript(String appId, String platform, String clasz, String version, String extra);

    /**
     * 是否支持 webhook 事件推送
     *
     * @return 默认不支持
     */
    default boolean supportWebhookEvent() {
        return false;
    }
}
