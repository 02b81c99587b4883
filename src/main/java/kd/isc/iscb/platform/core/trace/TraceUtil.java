/*
 * Reads a resource's disable_trace flag, treating a null resource as not disabled, and turns
 * tracing off for the current call chain when the flag is set.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceManager;

/**
 * 资源上的“关闭追溯”开关（disable_trace）
 */
public class TraceUtil {

	private static final String DISABLE_TRACE = "disable_trace";

	/** 资源是否关闭了业务追溯 */
	public static boolean isDisableTrace(DynamicObject obj) {
		return obj != null && D.x(obj.get(DISABLE_TRACE));
	}

	/** 资源关闭了业务追溯时，关闭当前调用链的追溯 */
	public static void checkDisableTrace(DynamicObject obj) {
		if (isDisableTrace(obj)) {
			TraceManager.disableTrace();
		}
	}
}
