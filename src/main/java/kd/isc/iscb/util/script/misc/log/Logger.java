/*
 * Declares the logging contract of the script library: a plain and a throwable-taking method per
 * severity, a message-only echo, and generic log methods keyed by Type.
 */
package kd.isc.iscb.util.script.misc.log;

/**
 * 脚本库的日志接口，由平台提供实现（见 LoggerFactory.REF）。
 */
public interface Logger {
	enum Type {
		Debug, Info, Warn, Error, Echo
	}

	void debug(String message);

	void debug(String message, Throwable t);

	void info(String message);

	void info(String message, Throwable t);

	void warn(String message);

	void warn(String message, Throwable t);

	void error(String message);

	void error(String message, Throwable t);

	void echo(String message);

	void log(Type type, String message);

	void log(Type type, String message, Throwable error);
}
