/*
 * Turns a flow into numbered debug lines through a LineCollector once at construction and keeps a
 * sorted set of breakpoint line numbers. findLine maps an execution's node and event back to a
 * line, which FlowDebuggerTrace checks against the breakpoint set.
 */
package kd.isc.iscb.util.flow.trace;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 可调试的流程：按调试模式把流程展开为行（行号从1开始），在行上设置断点。
 * 断点保存在流程实例的属性 #BREAKPOINTS（行号列表）中。
 */
public class FlowDebuggerResource {

	public static final String BREAKPOINTS = "#BREAKPOINTS";

	private final Flow flow;
	private final List<LineCollector.Line> lines;
	private final Set<Integer> breakpoints = new TreeSet<Integer>();

	public FlowDebuggerResource(Flow flow, LineCollector collector) {
		this.flow = flow;
		this.lines = collector.collect(flow);
	}

	public Flow getFlow() {
		return flow;
	}

	public int getLineCount() {
		return lines.size();
	}

	public String getLine(int index) {
		return lines.get(index - 1).text;
	}

	public boolean attachBreakpoint(int line) {
		// Numbers outside 1 to the line count are refused with false instead of being stored.
		if (line < 1 || line > lines.size()) {
			return false;
		}
		breakpoints.add(line);
		return true;
	}

	public void detachBreakpoint(int line) {
		breakpoints.remove(line);
	}

	public Set<Integer> collectBreakpoints() {
		// Returns a copy, so callers can change it without touching the live set.
		return new TreeSet<Integer>(breakpoints);
	}

	public boolean hasBreakpoint(int line) {
		return breakpoints.contains(line);
	}

	/** 加载流程实例中保存的断点 */
	public void attachBreakpoint(FlowRuntime runtime) {
		Object value = runtime.getProperty(BREAKPOINTS);
		if (value instanceof Collection) {
			for (Object line : (Collection<?>) value) {
				// Saved line numbers that fall out of range are silently skipped, because
				// attachBreakpoint returns false for them.
				attachBreakpoint(D.i(line));
			}
		}
	}

	/** 活动实例上的事件对应的行号，不是调试行时返回 0 */
	public int findLine(Execution e, Event event) {
		// Flows are compared by identity, so executions of any other Flow object map to no line.
		if (e.getDefine().getFlow() != flow) {
			return 0;
		}
		String nodeId = e.getDefine().getId();
		for (int i = 0; i < lines.size(); i++) {
			LineCollector.Line line = lines.get(i);
			if (line.event == event && line.nodeId.equals(nodeId)) {
				return i + 1;
			}
		}
		return 0;
	}
}
