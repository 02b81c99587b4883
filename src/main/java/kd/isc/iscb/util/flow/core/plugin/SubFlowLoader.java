/*
 * Chooses, for each calling execution, the flow definition that a sub-flow call node runs inline.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * 内联子流程加载器：节点执行时给出要调用的子流程定义。
 */
public interface SubFlowLoader {

	Flow getFlow(Execution parent);
}
