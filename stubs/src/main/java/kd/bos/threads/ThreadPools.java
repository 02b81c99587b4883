package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的线程池工厂 kd.bos.threads.ThreadPools。
 * 线程数最多 maxSize，空闲 60 秒回收，多出的任务排队；任务在池线程里带上提交者请求上下文的副本运行，跑完清掉。
 */
public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return newCachedThreadPool(name, coreSize, maxSize, null);
    }

    public static ThreadPool newCachedThreadPool(final String name, int coreSize, int maxSize, String appId) {
        final int max = Math.max(1, Math.max(coreSize, maxSize));
        final AtomicInteger seq = new AtomicInteger();
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool() {
            @Override
            public void execute(final Runnable command) {
                RequestContext rc = RequestContext.get();
                final RequestContext copy = rc == null ? null : rc.copy();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        RequestContext.set(copy);
                        try {
                            command.run();
                        } finally {
                            RequestContext.set(null);
                        }
                    }
                });
            }
        };
    }
}
