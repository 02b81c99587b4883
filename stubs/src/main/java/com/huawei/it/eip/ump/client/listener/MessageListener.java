package com.huawei.it.eip.ump.client.listener;

import com.huawei.it.eip.ump.common.message.Message;

/** 替身：代替华为 MQS（UMP）客户端的消息监听接口 com.huawei.it.eip.ump.client.listener.MessageListener。 */
public interface MessageListener {

    ConsumeStatus consume(Message message);
}
