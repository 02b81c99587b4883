package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.logging.LogFactory，日志经 JDK logging 输出，保留级别。 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new JdkLog(Logger.getLogger(name));
    }

    private static final class JdkLog implements Log {
        private final Logger logger;

        JdkLog(Logger logger) {
            this.logger = logger;
        }

        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        public void debug(String msg) {
            logger.fine(msg);
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void info(String msg, Throwable t) {
            logger.log(Level.INFO, msg, t);
        }

        public void info(String format, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int i = format.indexOf("{}", from);
                    if (i < 0) {
                        break;
                    }
                    sb.append(format, from, i).append(arg);
                    from = i + 2;
                }
                logger.info(sb.append(format.substring(from)).toString());
            }
        }

        public void warn(String msg) {
            logger.warning(msg);
        }

        public void warn(String msg, Throwable t) {
            logger.log(Level.WARNING, msg, t);
        }

        public void warn(Throwable t) {
            logger.log(Level.WARNING, String.valueOf(t), t);
        }

        public void error(String msg) {
            logger.severe(msg);
        }

        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }
    }
}
