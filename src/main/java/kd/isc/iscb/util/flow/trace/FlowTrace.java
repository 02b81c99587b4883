package kd.isc.iscb.util.flow.trace;

import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;

/**
 * 流程跟踪：引擎在活动实例上触发每个事件前回调（FlowRuntime.setFlowTrace）。
 */
public interface FlowTrace {

	void trace(Execution e, Event event);
}
