/*
 * Holds the text lines of a debuggable data-copy script and the breakpoints set on them. Lines are
 * numbered from 1 in registration order, and each line carries a step name. debugTrap is the
 * runtime hook: when the debugger is enabled and a breakpoint exists for the given step, it builds
 * a runtime over the current data and hands it to the DebugCoordinator.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.debugger.DebuggerAction;

public class DataCopyDebuggableResource implements DebuggableResource {
	private List<Line> lines;
	/**
	 * Maps a step name to the 1-based line number holding the breakpoint; if two lines share a
	 * step, only the most recent attach is kept.
	 */
	private Map<String, Integer> breakpoints;
	private String id;

	public DataCopyDebuggableResource(String id) {
		this.lines = new ArrayList<Line>();
		this.breakpoints = new HashMap<String, Integer>();
		this.id = id;
	}

	@Override
	public String getResourceId() {
		return id;
	}

	@Override
	public boolean attachBreakpoint(int line) {
		Line l = lines.get(line - 1);
		breakpoints.put(l.step, line);

		if (l.action != null) {
			l.action.onAttachBreakpoint();
		}
		return true;
	}

	@Override
	public void detachBreakpoint(int line) {
		Line l = lines.get(line - 1);
		breakpoints.remove(l.step);

		if (l.action != null) {
			l.action.onDetachBreakpoint();
		}
	}

	@Override
	public Set<Integer> collectBreakpoints() {
		return new HashSet<Integer>(breakpoints.values());
	}

	/**
	 * Lines with an empty step are returned as is; "source_data_query" gets a trailing ";" only;
	 * all other steps are indented four spaces and end with ";".
	 */
	@Override
	public String getLine(int index) {
		Line line = lines.get(index - 1);

		if (line.step.length() == 0) {
			return line.text;
		} else {
			if ("source_data_query".equals(line.step)) {
				return line.text + ";";
			}

			return "    " + line.text + ";";
		}

	}

	@Override
	public int getLineCount() {
		return lines.size();
	}

	/**
	 * Pauses only when debugging is enabled and the step has a breakpoint; the coordinator also
	 * receives the current set of breakpoint lines.
	 */
	public void debugTrap(String step, Map<String, Object> params, Map<String, Object> src, Map<String, Object> tar) {
		final DebugCoordinator coordinator = DebugCoordinator.REF.get();

		if (!coordinator.isDebuggerEnabled()) {
			return;
		}

		Integer line = breakpoints.get(step);
		if (line != null) {
			DebuggableRuntime runtime = new DataCopyDebuggableRuntime(this, params, src, tar);
			coordinator.handleBreakpoint(runtime, line, collectBreakpoints());
		}
	}

	public void registerLine(String step, String text) {
		lines.add(new Line(step, text));
	}

	public void registerLine(String step, String text, DebuggerAction action) {
		lines.add(new Line(step, text, action));
	}

	private static class Line {
		private String step;
		private String text;
		private DebuggerAction action;

		private Line(String step, String text) {
			this.step = step;
			this.text = text;
		}

		private Line(String step, String text, DebuggerAction action) {
			this.step = step;
			this.text = text;
			this.action = action;
		}
	}

}
