package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 支持回调事件的连接器接口
 */
public interface SupportWebhookEvent {

    /**
     * 注册回调事件
     */
    public void registerWebhookEvent(ConnectionWrapper cn, Map<String, Object> event);

    /**
     * 取消注册回调事件
     */
    public void unregisterWebhookEvent(ConnectionWrapper cn, Map<String, Object> event);

    /**
     * 处理消息
     */
    public Object webhookMsgHandle(ConnectionWrapper cn, Map<String, Object> data);

    /**
     * 绑定回调事件脚本
     */
    public void bindWebhookEventScript(String registerWebhookEventScript, String unregisterWebhookEventScript, String webhookMsgHandleScript);
}
