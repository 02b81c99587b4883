package com.huawei.it.eip.ump.client.listener;

/** 替身：代替华为 MQS（UMP）客户端的消费结果：成功，或稍后重投。 */
public enum ConsumeStatus {
    CONSUME_SUCCESS, RECONSUME_LATER
}
