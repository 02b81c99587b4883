/*
 * Hook consulted through REF by running code. Callers ask whether the debugger or the debug log is
 * on, pass values to info, and call handleBreakpoint when a line with a breakpoint is reached;
 * execution goes on once that call returns.
 */
package kd.isc.iscb.util.debugger;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 调试协调者：决定是否启用调试器和调试日志，处理执行到断点和输出调试信息。
 * REF 为当前实现（平台启动时替换），默认实现不启用调试。
 */
public interface DebugCoordinator {

	/**
	 * Holds the active coordinator. The default instance reports both features off and ignores
	 * info and breakpoints. Replacing the reference's value changes the coordinator for every
	 * caller at once.
	 */
	AtomicReference<DebugCoordinator> REF = new AtomicReference<DebugCoordinator>(new DebugCoordinator() {
		@Override
		public boolean isDebuggerEnabled() {
			return false;
		}

		@Override
		public boolean isLoggerEnabled() {
			return false;
		}

		@Override
		public void info(DebuggableRuntime runtime, int line, Object value) {
			// 未启用调试日志，丢弃
		}

		@Override
		public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
			// 未启用调试器，不在断点处停留
		}
	});

	boolean isDebuggerEnabled();

	boolean isLoggerEnabled();

	/** 输出第 line 行的调试信息 */
	void info(DebuggableRuntime runtime, int line, Object value);

	/** 执行到第 line 行的断点，breakpoints 为资源上全部断点；返回时继续执行 */
	void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints);
}
