package kd.bos.context;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 RequestContextCreator：把给定上下文的副本设为当前线程的上下文。 */
public class RequestContextCreator {

    public static RequestContext restoreForMQ(RequestContext rc) {
        RequestContext copy = rc.copy();
        RequestContext.set(copy);
        return copy;
    }
}
