package kd.bos.mq;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的消息发布者接口 kd.bos.mq.MessagePublisher。 */
public interface MessagePublisher {

    void publish(Object message);

    void close();
}
