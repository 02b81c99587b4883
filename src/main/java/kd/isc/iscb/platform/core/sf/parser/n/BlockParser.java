/*
 * Expands a block node by parsing the nested diagram stored under subNode into the node's flow;
 * parsing fails when no diagram is configured.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class BlockParser implements NodeParser {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        Map<String, Object> diagram = (Map<String, Object>)item.get("subNode");
        if (diagram == null) {
            throw new IscBizException(
                    ResManager.loadKDString("节点块内需要配置流程图信息", "BlockParser_0",
                            "isc-iscb-platform-core", new Object[0]));
        }
        // The nested diagram's nodes are parsed under this block node first, and only then are its
        // transitions parsed on the same flow builder.
        ServiceFlowParser.parseNodes(node, diagram);
        ServiceFlowParser.parseTrans(node.getFlowBuilder(), diagram);
    }
}
