/*
 * Keeps one Breakpoint for each script thread suspended on this node and routes control requests
 * to it. Each public request tries the local map first and broadcasts only when the breakpoint is
 * not here, so the node holding the suspended thread acts on it. A suspended thread waits in
 * one-second slices, evaluating any pending expression each time it wakes, until it is resumed,
 * interrupted or six minutes pass. The shut-down command makes that thread throw
 * TaskCancelException.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.feature.control.loop.Throw;

public class ScriptDebugSignal {

	public static final String COMMAND_SHUT_DOWN = "shut down";

	/**
	 * 设置断点
	 * 
	 * @param breakpointId
	 * @param line
	 * @param flag
	 *            true标识添加，false标识移除
	 */
	public static void setBreakpoint(String breakpointId, int line, boolean flag) {
		// The mq methods return false when the breakpoint is not on this node, and that is what
		// triggers the broadcast.
		if (!mqSetBreakpoint(breakpointId, line, flag)) {
			BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugSignal.class.getName(),
					"mqSetBreakpoint", new Object[] { breakpointId, line, flag });
		}
	}

	public static boolean mqSetBreakpoint(String breakpointId, int line, boolean flag) {
		Breakpoint item = breakpoints.get(breakpointId);
		if (item == null) {
			return false;
		}
		List<Map<String, Object>> breakpoints = item.setBreakpoint(line, flag);
		// Pushes the recomputed breakpoint list into this breakpoint's cache entry.
		ScriptDebugCache.refreshBreakpoints(breakpointId, breakpoints);
		return true;
	}

	/**
	 * 继续脚本执行
	 * 
	 * @param breakpointId
	 */
	public static void resume(String breakpointId) {
		if (!mqResume(breakpointId)) {
			BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugSignal.class.getName(),
					"mqResume", new Object[] { breakpointId });
		}
	}

	public static boolean mqResume(String breakpointId) {
		Breakpoint item = breakpoints.get(breakpointId);
		if (item == null) {
			return false;
		}
		item.resume();
		return true;
	}

	/**
	 * 赋值断点表达式
	 * 
	 * @param breakpointId
	 * @param expr
	 */
	public static void setExpr(String breakpointId, String expr) {
		// Appends the requester's user name after a colon, which evalExpr reads back after the
		// prefix and colon.
		if (expr != null && expr.startsWith(COMMAND_SHUT_DOWN)) {
			expr += (":" + RequestContext.get().getUserName());
		}
		if (!mqSetExpr(breakpointId, expr)) {
			BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugSignal.class.getName(),
					"mqSetExpr", new Object[] { breakpointId, expr });
		}
	}

	public static boolean mqSetExpr(String breakpointId, String expr) {
		Breakpoint item = breakpoints.get(breakpointId);
		if (item == null) {
			return false;
		}
		item.setExpr(expr);
		return true;
	}

	static void handle(DebuggableRuntime runtime, String breakpointId, int line) {
		Breakpoint item = new Breakpoint(runtime, breakpointId, line);
		// Registered before suspending so resume and setExpr can find it, and removed in finally
		// even when suspend throws.
		breakpoints.put(breakpointId, item);
		try {
			item.suspend();
		} finally {
			breakpoints.remove(breakpointId);
		}
	}

	private static final ConcurrentHashMap<String, Breakpoint> breakpoints = new ConcurrentHashMap<String, Breakpoint>(
			64);

	public static final class Breakpoint {
		/**
		 * finished is set only by resume. expr holds the one pending expression and is replaced if
		 * a new one arrives before the thread wakes.
		 */
		private volatile boolean finished = false;
		private volatile String expr;
		private final DebuggableRuntime runtime;
		private final String breakpointId;
		private final int line;

		public Breakpoint(DebuggableRuntime runtime, String breakpointId, int line) {
			this.runtime = runtime;
			this.breakpointId = breakpointId;
			this.line = line;
		}

		/**
		 * Synchronized on the Breakpoint like suspend; the suspended thread releases the monitor
		 * while in wait, so this runs during its pause.
		 */
		private synchronized List<Map<String, Object>> setBreakpoint(int line, boolean flag) {
			DebuggableResource resource = runtime.getResource();
			if (flag) {
				resource.attachBreakpoint(line);
			} else {
				resource.detachBreakpoint(line);
			}
			// Marks this.line, the paused line, as current, not the line just changed.
			return ScriptDebugCoordinator.transform(resource.collectBreakpoints(), this.line);
		}

		private synchronized void suspend() {
			long start = System.currentTimeMillis();
			// Each pass waits up to 1000 ms or until setExpr or resume notifies, then handles any
			// pending expression, even after a resume. The loop ends when finished or once 360000
			// ms have passed since suspension began, and an interrupt returns at once.
			do {
				try {
					wait(1000);
					evalExpr(this);
				} catch (InterruptedException e) {
					return;
				}
			} while (!finished && (System.currentTimeMillis() - start <= 360000));
		}

		private synchronized void setExpr(String expr) {
			this.expr = expr;
			notifyAll();
		}

		private synchronized void resume() {
			finished = true;
			notifyAll();
		}

		private static void evalExpr(Breakpoint item) {
			// Read and cleared, so each expression is evaluated once.
			String expr = item.expr;
			item.expr = null;
			if (expr != null) {
				if (expr.startsWith(COMMAND_SHUT_DOWN)) {
					ScriptDebugCache.setExprResult(item.breakpointId, expr,
							ResManager.loadKDString("已根据您的指令在脚本执行环境中触发了一个中断。",
									"ScriptDebugSignal_0", "isc-iscb-platform-core", new Object[0]));
					// Skips the prefix and the colon that setExpr appended, leaving the user name.
					String debugUser = expr.substring(COMMAND_SHUT_DOWN.length() + 1);
					String message = String.format(ResManager.loadKDString("根据调试者“%s”的命令，当前任务已终止。",
							"ScriptDebugSignal_3", "isc-iscb-platform-core", new Object[0]), debugUser);
					// Thrown out of suspend through handle and handleBreakpoint into the running
					// script, ending the task.
					throw new TaskCancelException(message);
				}
				// Trimmed to 30000 characters before it is stored.
				String result = StringUtil.trim(eval(item, expr), 30000);
				ScriptDebugCache.setExprResult(item.breakpointId, expr, result);
			}
		}

		private static String eval(Breakpoint item, String expr) {
			String data;
			try {
				Context ctx = item.runtime.getContext();
				// Evaluated against the paused runtime's own Context. Any failure becomes the
				// result text instead of propagating.
				Object result = Script.compileSimpleScript(expr).eval(ctx);
				data = Throw.toMessage(result);
			} catch (Throwable e) {
				data = StringUtil.toString(e);
			}
			return data;
		}
	}
}
