/*
 * Callback run when a breakpoint is attached to or detached from its line.
 */
package kd.isc.iscb.util.debugger;

/**
 * 可调试资源中某一行上的动作：该行附加或去掉断点时得到通知（如让内嵌脚本进入或退出逐行调试）。
 */
public interface DebuggerAction {

	void onAttachBreakpoint();

	void onDetachBreakpoint();
}
