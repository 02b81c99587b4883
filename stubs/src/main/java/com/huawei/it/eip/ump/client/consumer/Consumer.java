package com.huawei.it.eip.ump.client.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.huawei.it.eip.ump.client.ClientConfig;
import com.huawei.it.eip.ump.client.listener.ConsumeStatus;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

/**
 * 替身：代替华为 MQS（UMP）客户端的消费者 com.huawei.it.eip.ump.client.consumer.Consumer。
 * 进程内替代品：start 后登记在本进程，收到同主题、标签相符（"*" 或 "a||b" 之一）的消息；
 * 同一订阅组只有一个消费者收到；监听返回 RECONSUME_LATER 或抛错时重投，最多 3 次。
 */
public class Consumer extends ClientConfig {

    private static final Logger LOG = Logger.getLogger(Consumer.class.getName());
    private static final int MAX_RECONSUME = 3;
    private static final List<Consumer> STARTED = new ArrayList<Consumer>();

    private String tags = "*";
    private String subGroup;
    private MessageListener listener;
    private ExecutorService worker;

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return tags;
    }

    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
    }

    public void subscribe(MessageListener listener) {
        this.listener = listener;
    }

    public void start() throws UmpException {
        if (getTopic() == null || listener == null) {
            throw new UmpException("consumer needs a topic and a listener before start");
        }
        synchronized (STARTED) {
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "mqs-consumer-" + getTopic());
                        t.setDaemon(true);
                        return t;
                    }
                });
                STARTED.add(this);
            }
        }
    }

    public void shutdown() throws UmpException {
        synchronized (STARTED) {
            STARTED.remove(this);
            if (worker != null) {
                worker.shutdown();
                worker = null;
            }
        }
    }

    /** 把消息交给各订阅组里的一个消费者，返回消息 ID。 */
    public static String dispatch(Message message) {
        String msgId = UUID.randomUUID().toString();
        List<String> groups = new ArrayList<String>();
        synchronized (STARTED) {
            for (Consumer c : STARTED) {
                if (c.getTopic().equals(message.getTopic()) && c.accepts(message.getTags()) && !groups.contains(c.subGroup)) {
                    groups.add(c.subGroup);
                    c.deliver(message, 0);
                }
            }
        }
        return msgId;
    }

    private boolean accepts(String tag) {
        if (tags == null || "*".equals(tags.trim())) {
            return true;
        }
        for (String t : tags.split("\\|\\|")) {
            if (t.trim().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private void deliver(final Message message, final int times) {
        final ExecutorService w = worker;
        if (w == null) {
            return;
        }
        try {
            w.execute(new Runnable() {
            @Override
            public void run() {
                ConsumeStatus status;
                try {
                    status = listener.consume(message);
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, "MQS consumer failed on " + message, e);
                    status = ConsumeStatus.RECONSUME_LATER;
                }
                if (status != ConsumeStatus.CONSUME_SUCCESS) {
                    if (times < MAX_RECONSUME) {
                        synchronized (STARTED) {
                            deliver(message, times + 1);
                        }
                    } else {
                        LOG.warning("MQS message dropped after " + MAX_RECONSUME + " retries: " + message);
                    }
                }
            }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            LOG.warning("MQS consumer of topic " + getTopic() + " is shut down, message not delivered: " + message);
        }
    }
}
