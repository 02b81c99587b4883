package kd.bos.mq;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的消息应答接口 kd.bos.mq.MessageAcker：ack 确认消费完，deny 退回重投。 */
public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
