/*
 * Keeps a process-wide, swappable logger factory in REF. Its default factory wraps the
 * java.util.logging logger named after the requested class. Every JdkLogger method delegates to
 * the three-argument log, which turns the Type into a Level and forwards the call. Loggers already
 * handed out keep their implementation after REF is swapped.
 */
package kd.isc.iscb.util.script.misc.log;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * 日志工厂：REF 为当前工厂，平台可替换；默认输出到 java.util.logging。
 */
public abstract class LoggerFactory {
	/**
	 * AtomicReference makes a factory installed with REF.set visible to every thread that calls
	 * REF.get afterwards.
	 */
	public static final AtomicReference<LoggerFactory> REF = new AtomicReference<LoggerFactory>(
			new LoggerFactory() {
				@Override
				public Logger getLogger(Class<?> cls) {
					return new JdkLogger(java.util.logging.Logger.getLogger(cls.getName()));
				}
			});

	public abstract Logger getLogger(Class<?> cls);

	private static final class JdkLogger implements Logger {
		private final java.util.logging.Logger logger;

		JdkLogger(java.util.logging.Logger logger) {
			this.logger = logger;
		}

		@Override
		public void debug(String message) {
			log(Type.Debug, message, null);
		}

		@Override
		public void debug(String message, Throwable t) {
			log(Type.Debug, message, t);
		}

		@Override
		public void info(String message) {
			log(Type.Info, message, null);
		}

		@Override
		public void info(String message, Throwable t) {
			log(Type.Info, message, t);
		}

		@Override
		public void warn(String message) {
			log(Type.Warn, message, null);
		}

		@Override
		public void warn(String message, Throwable t) {
			log(Type.Warn, message, t);
		}

		@Override
		public void error(String message) {
			log(Type.Error, message, null);
		}

		@Override
		public void error(String message, Throwable t) {
			log(Type.Error, message, t);
		}

		@Override
		public void echo(String message) {
			log(Type.Echo, message, null);
		}

		@Override
		public void log(Type type, String message) {
			log(type, message, null);
		}

		@Override
		public void log(Type type, String message, Throwable error) {
			Level level;
			// Echo and Info have no case of their own and fall to INFO. Under the default
			// java.util.logging setup, FINE debug messages are not printed.
			switch (type) {
			case Debug:
				level = Level.FINE;
				break;
			case Warn:
				level = Level.WARNING;
				break;
			case Error:
				level = Level.SEVERE;
				break;
			default:
				level = Level.INFO;
			}
			logger.log(level, message, error);
		}
	}
}
