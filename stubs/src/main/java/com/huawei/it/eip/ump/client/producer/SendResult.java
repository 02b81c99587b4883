package com.huawei.it.eip.ump.client.producer;

/** 替身：代替华为 MQS（UMP）客户端的发送结果 com.huawei.it.eip.ump.client.producer.SendResult。 */
public class SendResult {

    private final boolean success;
    private final String msgId;
    private final String errorMsg;

    public SendResult(boolean success, String msgId, String errorMsg) {
        this.success = success;
        this.msgId = msgId;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "SendResult{success=" + success + ", msgId=" + msgId + ", errorMsg=" + errorMsg + "}";
    }
}
