/*
 * Static helpers for data-copy debugging. A per-thread flag decides whether an execution number is
 * marked with the "#DEBUG" suffix. The remaining calls forward to the DataCopyDebuggableResource
 * held by a DataCopyParam, to register lines, set a breakpoint and trigger pauses.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.dt.D;

public class DataCopyDebugger {
	
	/**
	 * When the thread's debug flag holds, the last six characters are replaced: "DC000123456"
	 * becomes "DC000#DEBUG".
	 */
	public static String decorateNumber(String number) {
		if (D.x(debug_enabled.get())) {
			number = number.substring(0, number.length() - 6) + "#DEBUG";
		}
		return number;
	}

	public static boolean isDebug(String executionNumber) {
		if (executionNumber == null) {
			return false;
		}
		return executionNumber.endsWith("#DEBUG");
	}
	
	/**
	 * Does nothing unless p is a DataCopyParam.
	 */
	public static void trap(Object p, String step, Map<String, Object> src, Map<String, Object> tar) {
		if (p instanceof DataCopyParam) {
			DataCopyParam dcp = (DataCopyParam) p;
			DataCopyDebuggableResource res = dcp.getDebuggableResource();
			res.debugTrap(step, dcp.getFilterParamsForDebug(), src, tar);
		}
	}

	public static void attachBreakpoints(DataCopyParam dcp) {
		if (dcp.isDebug()) {
			dcp.getDebuggableResource().attachBreakpoint(2);
		}
	}

	public static void registerLine(DataCopyParam dcp, String step, String text) {
		DataCopyDebuggableResource res = dcp.getDebuggableResource();
		res.registerLine(step, text);
	}

	public static void registerLine(DataCopyParam dcp, String step, String text, DebuggerAction action) {
		DataCopyDebuggableResource res = dcp.getDebuggableResource();
		res.registerLine(step, text, action);
	}

	public static void setDebug(boolean b) {
		debug_enabled.set(b);
	}

	/**
	 * Removes the thread's value instead of storing false, so nothing stays attached to the
	 * thread.
	 */
	public static void unsetDebug() {
		debug_enabled.remove();
	}

	private static final ThreadLocal<Boolean> debug_enabled = new ThreadLocal<Boolean>();

}
