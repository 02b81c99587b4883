/*
 * Builds a BillSplittingApplication for a bill-splitting node from its configuration. It passes
 * the raw source value and a setter parsed from the target expression. It also passes the entryKey
 * value and the list of split field names taken from the entryentity rows.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.BillSplittingApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class BillSplittingParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        String source = D.s(item.get("source"));

        String target = D.s(item.get("target"));
        // The target text is parsed as an assignment expression, so the node's result is delivered
        // through this setter rather than by variable name.
        ExprSetter exprSetter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), target);

        List<String> splits = buildSplits(item);

        Application app =
            new BillSplittingApplication(source, exprSetter, D.s(item.get("entryKey")), splits);
        node.biz(app);
    }

    /**
     * Each row's field name is cut after its first dot: "entry.amount" yields "amount". A name
     * without a dot gives indexOf -1, so substring(0) keeps the whole name. Row order is preserved
     * in the list.
     */
    private List<String> buildSplits(Map<String, Object> item) {
        List<Map<String, Object>> entryentity = (List<Map<String, Object>>)item.get("entryentity");
        List<String> splits = new ArrayList<String>(entryentity.size());
        for (Map<String, Object> map : entryentity) {
            String fieldName = D.s(map.get("field"));
            int index = fieldName.indexOf(".");
            splits.add(fieldName.substring(index + 1));
        }
        return splits;
    }
}
