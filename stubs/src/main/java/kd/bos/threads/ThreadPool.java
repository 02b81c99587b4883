package kd.bos.threads;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的线程池接口 kd.bos.threads.ThreadPool。 */
public interface ThreadPool {

    void execute(Runnable command);
}
