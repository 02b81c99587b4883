package com.huawei.it.eip.ump.client.producer;

import com.huawei.it.eip.ump.client.ClientConfig;
import com.huawei.it.eip.ump.client.consumer.Consumer;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

/**
 * 替身：代替华为 MQS（UMP）客户端的生产者 com.huawei.it.eip.ump.client.producer.Producer。
 * 进程内替代品：消息按主题直接交给本进程里已启动的消费者（每个订阅组一份），不连名字服务器。
 */
public class Producer extends ClientConfig {

    private volatile boolean started;

    public void start() throws UmpException {
        if (getTopic() == null) {
            throw new UmpException("producer topic is not set");
        }
        started = true;
    }

    public void shutdown() throws UmpException {
        started = false;
    }

    public SendResult send(Message message) throws UmpException {
        if (!started) {
            throw new UmpException("producer of topic " + getTopic() + " is not started");
        }
        message.setTopic(getTopic());
        return new SendResult(true, Consumer.dispatch(message), null);
    }
}
