/*
 * Leaves the node builder untouched, so the node gets no business application of its own.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 空节点（如结束节点）：没有业务，令牌到达后直接完成
 */
public class EmptyNodeParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// 没有业务需要设置，节点由引擎直接完成
	}
}
