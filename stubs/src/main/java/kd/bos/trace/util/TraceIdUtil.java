package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.trace.util.TraceIdUtil，生成 16 位十六进制的随机调用链 ID。 */
public class TraceIdUtil {

    public static String createTraceIdString() {
        return String.format("%016x", ThreadLocalRandom.current().nextLong());
    }
}
