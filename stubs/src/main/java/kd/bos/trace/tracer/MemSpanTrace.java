package kd.bos.trace.tracer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的内存调用链片段 kd.bos.trace.tracer.MemSpanTrace：记下类型、标签和耗时，关闭时写一行调试日志。 */
public class MemSpanTrace implements AutoCloseable {

    private static final Log log = LogFactory.getLog(MemSpanTrace.class);

    private final String type;
    private final String tag;
    private final long start = System.currentTimeMillis();

    private MemSpanTrace(String type, String tag) {
        this.type = type;
        this.tag = tag;
    }

    public static MemSpanTrace create(String type, String tag) {
        return new MemSpanTrace(type, tag);
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("span " + type + " [" + tag + "] " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
