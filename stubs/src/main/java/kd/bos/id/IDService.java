package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.id.IDService，生成全局唯一的长整型主键。
 * 规则：(当前毫秒 - 2020-01-01) 左移 22 位，中间 10 位为进程启动时随机取的节点号，低 12 位为递增序号；
 * 本进程内单调递增、不重复，多个进程同时写库时也极少相撞。
 */
public class IDService {

    private static final long EPOCH = 1577836800000L;
    private static final IDService INSTANCE = new IDService();
    private static final long NODE = java.util.concurrent.ThreadLocalRandom.current().nextInt(1024);

    private final AtomicLong last = new AtomicLong();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        long base = ((System.currentTimeMillis() - EPOCH) << 22) | (NODE << 12);
        while (true) {
            long prev = last.get();
            long next = Math.max(base, prev + 1);
            if (last.compareAndSet(prev, next)) {
                return next;
            }
        }
    }

    /** 按租户和实体生成主键（替身里与 genLongId 相同）。 */
    public long genLongId(String tenantId, String entityName) {
        return genLongId();
    }
}
