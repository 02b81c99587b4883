/*
 * Manual-intervention entry point; each call is forwarded unchanged to the FlowRuntime given at
 * construction.
 */
package kd.isc.iscb.util.flow.core;

/**
 * 流程实例的人工干预操作。
 */
public class RuntimeService {

	private final FlowRuntime runtime;

	RuntimeService(FlowRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * 结束活动 from（活动实例ID或节点ID），在同一块内的目标节点上创建就绪的活动，流程恢复时从目标节点继续
	 */
	public void jumpTo(String from, String[] targets) {
		runtime.jumpTo(from, targets);
	}
}
