package com.huawei.it.eip.ump.common.message;

/** 替身：代替华为 MQS（UMP）客户端的消息 com.huawei.it.eip.ump.common.message.Message：主题、标签、业务 ID 和消息体。 */
public class Message {

    private String topic;
    private String tags;
    private String businessId;
    private byte[] body;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "Message{topic=" + topic + ", tags=" + tags + ", businessId=" + businessId + ", bodyLength="
                + (body == null ? 0 : body.length) + "}";
    }
}
