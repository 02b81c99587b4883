package kd.bos.util;

import kd.bos.context.RequestContext;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.util.ThreadLocals，release() 清掉当前线程上的请求上下文。 */
public class ThreadLocals {

    public static void release() {
        RequestContext.set(null);
    }
}
