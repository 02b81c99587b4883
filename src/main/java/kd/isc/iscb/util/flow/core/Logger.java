/*
 * Run-log callbacks for errors, warnings and info text on an execution, plus log levels whose
 * priorities rise from DEBUG at 0 to CONTROL at 4.
 */
package kd.isc.iscb.util.flow.core;

/**
 * 流程运行日志，由流程定义设置（FlowBuilder.setLogger），运行时按 FlowRuntime 的日志级别决定是否记录。
 */
public interface Logger {

	void error(Execution e, Throwable t);

	void warn(Execution e, Throwable t);

	void info(Execution e, String text);

	enum Level {
		DEBUG(0), INFO(1), WARN(2), ERROR(3),
		/** 仅控制信息，不记录运行日志 */
		CONTROL(4);

		private final int priority;

		Level(int priority) {
			this.priority = priority;
		}

		public int getPriority() {
			return priority;
		}
	}
}
