package kd.bos.logging;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的日志接口 kd.bos.logging.Log。 */
public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String msg);

    void info(String msg);

    void info(String msg, Throwable t);

    /** 以 {} 为占位符依次填入参数 */
    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
