package com.huawei.it.eip.ump.client;

/** 替身内部用：华为 MQS（UMP）生产者与消费者共有的连接设置（进程内替代品只用到主题）。 */
public abstract class ClientConfig {

    private String umpNamesrvUrls;
    private String appId;
    private String appSecret;
    private String instanceName;
    private String topic;
    private boolean encryptTransport;

    public void setUmpNamesrvUrls(String umpNamesrvUrls) {
        this.umpNamesrvUrls = umpNamesrvUrls;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setEncryptTransport(boolean encryptTransport) {
        this.encryptTransport = encryptTransport;
    }
}
