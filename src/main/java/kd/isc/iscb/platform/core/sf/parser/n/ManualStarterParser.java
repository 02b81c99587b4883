/*
 * Turns a manual start node into the flow's starter: the nested starter only reports the type it
 * was built with, and its enable and disable hooks have no schedule or event to register or
 * remove. The sub-flow start parser reuses this same starter class with a different type.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 人工启动节点：流程由人工、API或脚本启动
 */
public class ManualStarterParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		ServiceFlowParser.setStarter(node.getFlowBuilder(), new ManualStarter(FlowStarter.Type.MANUAL));
	}

	/**
	 * 由调用方直接启动的启动器：启用、停用时没有需要登记或注销的计划、事件
	 */
	static class ManualStarter implements FlowStarter {
		private final Type type;

		ManualStarter(Type type) {
			this.type = type;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public void enable() {
			// 人工启动：无需登记触发条件
		}

		@Override
		public void disable() {
			// 人工启动：无需注销触发条件
		}
	}
}
