/*
 * Attaches an EndTerminationApplication as the node's business logic and ignores every setting in
 * the item map.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EndTerminationApplication;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 撤销（终止）节点：到达时撤销整个流程实例
 */
public class EndTerminationParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		node.biz(new EndTerminationApplication());
	}
}
