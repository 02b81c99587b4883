/*
 * Parses a compensation transition and raises a business error naming the flow when the enclosing
 * flow is a subflow; otherwise it hands parsing to the normal transition parser unchanged.
 */
package kd.isc.iscb.platform.core.sf.parser.t;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.TransitionBuilder;

/**
 * 补偿转移（连线），不允许在子流程中使用
 */
public class CompensationTransitionParser extends NormalTransitionParser {

    @Override
    public void parse(TransitionBuilder tran, Map<String, Object> item) {
        FlowBuilder flow = tran.getFlowBuilder();
        if (flow.isSubFlow()) {
            throw new IscBizException(String.format(ResManager
                .loadKDString("当前流程（%s）是子流程，不允许使用补偿转移（连线）。",
                    "CompensationTransitionParser_2", "isc-iscb-platform-core", new Object[0]),
                flow.getTitle()));
        }
        // Reached only after the subflow check passes, so no transition is built for a rejected
        // one.
        super.parse(tran, item);
    }

}
