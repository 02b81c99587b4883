/*
 * Installs the manual starter from ManualStarterParser with the SUB_FLOW type, giving the flow a
 * starter with no-op enable and disable that reports itself as a sub-flow start.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 子流程启动节点：流程只能作为子流程被父流程调用
 */
public class SubFlowStarterParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		ServiceFlowParser.setStarter(node.getFlowBuilder(), new ManualStarterParser.ManualStarter(FlowStarter.Type.SUB_FLOW));
	}
}
