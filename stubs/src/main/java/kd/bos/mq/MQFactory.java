package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的内部消息队列 kd.bos.mq.MQFactory。
 * 队列名为 region.queue，消息在进程内交给该队列登记的消费者（每个队列一个投递线程，按发布顺序），
 * 消费线程带上发布者请求上下文的副本；消费者 ack 即消费完，deny 或抛错时以 resend=true 重投，最多 3 次。
 * 没有消费者时消息留在队列里，等消费者登记后再投。
 * 消费者登记：类路径资源 kd/bos/mq/consumers.properties（region.queue=消费者类名，逗号分隔多个），或 register(...)。
 */
public class MQFactory {

    private static final Log log = LogFactory.getLog(MQFactory.class);
    private static final int MAX_RESEND = 3;
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, Queue> queues = new ConcurrentHashMap<String, Queue>();

    private MQFactory() {
        loadConsumers();
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public static void register(String region, String queue, MessageConsumer consumer) {
        INSTANCE.queue(region + "." + queue).addConsumer(consumer);
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        final Queue q = queue(region + "." + queue);
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher of queue " + q.name + " is closed");
                }
                RequestContext rc = RequestContext.get();
                q.offer(new Message(UUID.randomUUID().toString(), message, rc == null ? null : rc.copy()));
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private Queue queue(String name) {
        Queue q = queues.get(name);
        if (q == null) {
            synchronized (queues) {
                q = queues.get(name);
                if (q == null) {
                    q = new Queue(name);
                    queues.put(name, q);
                }
            }
        }
        return q;
    }

    private void loadConsumers() {
        InputStream in = MQFactory.class.getClassLoader().getResourceAsStream("kd/bos/mq/consumers.properties");
        if (in == null) {
            return;
        }
        Properties p = new Properties();
        try {
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.error("读取 kd/bos/mq/consumers.properties 失败", e);
            return;
        }
        for (String name : p.stringPropertyNames()) {
            for (String cls : p.getProperty(name).split(",")) {
                if (cls.trim().isEmpty()) {
                    continue;
                }
                try {
                    queue(name).addConsumer((MessageConsumer) Class.forName(cls.trim()).newInstance());
                } catch (Throwable e) {
                    log.error("登记队列 " + name + " 的消费者 " + cls.trim() + " 失败", e);
                }
            }
        }
    }

    private static final class Message {
        final String id;
        final Object body;
        final RequestContext ctx;
        int resend;

        Message(String id, Object body, RequestContext ctx) {
            this.id = id;
            this.body = body;
            this.ctx = ctx;
        }
    }

    private static final class Queue {
        final String name;
        final List<MessageConsumer> consumers = new ArrayList<MessageConsumer>();
        final LinkedList<Message> pending = new LinkedList<Message>();
        final ExecutorService worker;
        int next;

        Queue(final String name) {
            this.name = name;
            this.worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "mq-" + name);
                    t.setDaemon(true);
                    return t;
                }
            });
        }

        synchronized void addConsumer(MessageConsumer c) {
            consumers.add(c);
            while (!pending.isEmpty()) {
                submit(pending.removeFirst());
            }
        }

        synchronized void offer(Message m) {
            if (consumers.isEmpty()) {
                pending.addLast(m);
            } else {
                submit(m);
            }
        }

        private void submit(final Message m) {
            final MessageConsumer c = consumers.get(next++ % consumers.size());
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    deliver(c, m);
                }
            });
        }

        private void deliver(MessageConsumer c, final Message m) {
            final boolean[] acked = new boolean[1];
            final boolean[] denied = new boolean[1];
            MessageAcker acker = new MessageAcker() {
                @Override
                public void ack(String messageId) {
                    acked[0] = true;
                }

                @Override
                public void deny(String messageId) {
                    denied[0] = true;
                }
            };
            RequestContext.set(m.ctx == null ? null : m.ctx.copy());
            try {
                c.onMessage(m.body, m.id, m.resend > 0, acker);
            } catch (Throwable e) {
                log.error("队列 " + name + " 的消息 " + m.id + " 消费失败", e);
                denied[0] = true;
            } finally {
                RequestContext.set(null);
            }
            if (!acked[0] && !denied[0]) {
                log.warn("队列 " + name + " 的消息 " + m.id + " 消费后未应答，视为已消费");
            }
            if (denied[0]) {
                if (m.resend < MAX_RESEND) {
                    m.resend++;
                    offer(m);
                } else {
                    log.error("队列 " + name + " 的消息 " + m.id + " 重投 " + MAX_RESEND + " 次仍未消费成功，丢弃");
                }
            }
        }
    }
}
