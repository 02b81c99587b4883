/*
 * Counts breakpoint attachments for an embedded script's Program; step-into mode stays on while
 * the count is positive.
 */
package kd.isc.iscb.util.debugger;

import kd.isc.iscb.util.script.core.Program;

/**
 * 方案步骤中内嵌脚本的调试动作：该步骤附加断点时，内嵌脚本进入逐行调试（stepInto 为真），去掉断点时退出。
 * 附加与去掉可能成对嵌套，按次数计。
 */
public class InlineScriptDebuggerAction implements DebuggerAction {

	private final Program program;
	/**
	 * Never goes below zero, so an extra detach is ignored. All access is synchronized so
	 * concurrent attach, detach and step checks see a consistent count.
	 */
	private int attached;

	public InlineScriptDebuggerAction(Program program) {
		this.program = program;
	}

	public Program getProgram() {
		return program;
	}

	@Override
	public synchronized void onAttachBreakpoint() {
		attached++;
	}

	@Override
	public synchronized void onDetachBreakpoint() {
		if (attached > 0) {
			attached--;
		}
	}

	/** 内嵌脚本是否应逐行调试 */
	public synchronized boolean isStepInto() {
		return attached > 0;
	}
}
