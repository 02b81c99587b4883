package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的分布式锁 kd.bos.dlock.DLock，此处为进程内按名字互斥的锁。
 * 锁属于 DLock 对象而不是线程：同一对象可重入，其它对象（不论哪个线程）须等它 unlock/close。
 */
public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new HashMap<String, DLock>();

    private final String name;
    private int holds;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** 宿主里切换为快速（不落库）模式；进程内锁无此区别。 */
    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(name);
            if (holder == null || holder == this) {
                HOLDERS.put(name, this);
                holds++;
                return true;
            }
            return false;
        }
    }

    public boolean tryLock(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (HOLDERS) {
            while (true) {
                if (tryLock()) {
                    return true;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void lock() {
        synchronized (HOLDERS) {
            while (!tryLock()) {
                try {
                    HOLDERS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for lock " + name, e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (holds > 0 && HOLDERS.get(name) == this) {
                if (--holds == 0) {
                    HOLDERS.remove(name);
                    HOLDERS.notifyAll();
                }
            }
        }
    }

    /** 释放本对象持有的全部重入次数。 */
    @Override
    public void close() {
        synchronized (HOLDERS) {
            if (holds > 0 && HOLDERS.get(name) == this) {
                holds = 0;
                HOLDERS.remove(name);
                HOLDERS.notifyAll();
            }
        }
    }

    @Override
    public String toString() {
        return "DLock[" + name + "]";
    }
}
