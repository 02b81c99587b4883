package kd.isc.iscb.util.misc;

/**
 * 库内部使用的日志接口，由宿主注入实现（如转到宿主的日志系统）。
 */
public interface Logger {

	void error(String message, Throwable e);
}
