package kd.bos.mq;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的消息消费者接口 kd.bos.mq.MessageConsumer。 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
