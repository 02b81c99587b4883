/*
 * Exposes the running resource and its visible variables to a debugger.
 */
package kd.isc.iscb.util.debugger;

import kd.isc.iscb.util.script.context.Context;

/**
 * 一次执行中的调试现场：正在执行的资源和可供查看的变量。
 */
public interface DebuggableRuntime {

	DebuggableResource getResource();

	/** 断点处可查看的变量 */
	Context getContext();
}
