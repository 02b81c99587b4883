/*
 * FlowTrace that records which debug lines an execution passes. Each traced event is mapped to a
 * line and appended to a trace list kept as a runtime property, then checked against the
 * resource's breakpoints.
 */
package kd.isc.iscb.util.flow.trace;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.script.core.Evaluator;

/**
 * 调试跟踪：把经过的行号记入流程实例属性 #TRACE；经过断点时记录 #BREAK（行号、活动、时间），
 * 并调用流程实例的临时属性 #flush（若有）保存当前状态供调试界面查看变量。
 */
public class FlowDebuggerTrace implements FlowTrace {

	public static final String TRACE = "#TRACE";
	public static final String BREAK = "#BREAK";
	private static final int MAX_TRACE = 1000;

	private final FlowDebuggerResource resource;

	public FlowDebuggerTrace(FlowDebuggerResource resource) {
		this.resource = resource;
	}

	@Override
	public void trace(Execution e, Event event) {
		int line = resource.findLine(e, event);
		// Events with no debug line leave the trace untouched.
		if (line == 0) {
			return;
		}
		FlowRuntime runtime = e.getRuntime();
		List<Object> trace = getTrace(runtime);
		trace.add(line);
		// Keeps at most 1000 entries by dropping the oldest; the 1001st add removes element 0.
		if (trace.size() > MAX_TRACE) {
			trace.remove(0);
		}
		if (resource.hasBreakpoint(line)) {
			Map<String, Object> hit = new LinkedHashMap<String, Object>();
			hit.put("line", line);
			hit.put("execution", e.getId());
			hit.put("node", e.getDefine().getTitle());
			hit.put("time", new Timestamp(System.currentTimeMillis()).toString());
			runtime.setProperty(BREAK, hit);
			Object flush = runtime.getTransientProperty("#flush");
			// A transient #flush value is called only when it is an Evaluator, and it gets a null
			// context.
			if (flush instanceof Evaluator) {
				((Evaluator) flush).eval(null);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> getTrace(FlowRuntime runtime) {
		// On first use an empty list is created and stored, so it is registered with the runtime
		// before the first line is added.
		Object value = runtime.getProperty(TRACE);
		if (value instanceof List) {
			return (List<Object>) value;
		}
		List<Object> trace = new ArrayList<Object>();
		runtime.setProperty(TRACE, trace);
		return trace;
	}
}
