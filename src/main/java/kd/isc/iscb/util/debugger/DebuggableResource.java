package kd.isc.iscb.util.debugger;

import java.util.Set;

/**
 * 可调试的资源（脚本、方案步骤等）：按行（从 1 开始）显示，可在行上附加断点。
 */
public interface DebuggableResource {

	/** 资源标识，用于匹配登记的断点，可为 null */
	String getResourceId();

	/** 在某行附加断点，返回是否成功 */
	boolean attachBreakpoint(int line);

	/**
	 * Counterpart of attachBreakpoint for the same line, counted from 1.
	 */
	void detachBreakpoint(int line);

	/** 已附加断点的行号 */
	Set<Integer> collectBreakpoints();

	/** 第 line 行（从 1 开始）的文本 */
	String getLine(int line);

	/**
	 * Valid line numbers run from 1 to getLineCount().
	 */
	int getLineCount();
}
