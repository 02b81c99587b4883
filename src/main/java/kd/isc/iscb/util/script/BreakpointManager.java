/*
 * A pluggable hook that attaches registered breakpoints to a debuggable resource. Callers go
 * through REF, so the implementation can be swapped at run time, and the default does nothing.
 */
package kd.isc.iscb.util.script;

import java.util.concurrent.atomic.AtomicReference;

import kd.isc.iscb.util.debugger.DebuggableResource;

/**
 * 断点管理器：为可调试资源附加已登记的断点。REF 为当前实现（平台启动时替换），默认没有断点。
 */
public interface BreakpointManager {
	/**
	 * The AtomicReference gives every thread a consistent view once the implementation is
	 * replaced.
	 */
	AtomicReference<BreakpointManager> REF = new AtomicReference<BreakpointManager>(new BreakpointManager() {
		@Override
		public void attachBreakpoints(DebuggableResource resource) {
			// 默认实现没有登记任何断点
		}
	});

	void attachBreakpoints(DebuggableResource resource);
}
