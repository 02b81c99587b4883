/*
 * Parses sub-flow node configuration and rejects a node whose "sub_flow" field is absent. The
 * "is_independent_mode" flag chooses between two paths. One path runs the released sub-flow as a
 * business application, using input getters and output setters keyed by formal name. The other
 * delegates to SubFlowInlined. Both paths obtain the sub-flow through getSubFlowReleasedId, which
 * refuses a sub-flow that has not been released.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.l.SubFlowCallListenerOnTerminated;
import kd.isc.iscb.platform.core.sf.runtime.n.SubFlowApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.SubFlowCallback;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 子流程节点解析
 */
public class SubFlowParser implements NodeParser, Const {
    private static final String INPUT = "input";
    private static final String OUTPUT = "output";
    private static final String VALUE = "value";
    
    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        // This check runs before either mode, so neither path has to handle a missing "sub_flow"
        // reference.
        if (isSubFlowEmpty(item)) {
            String title = D.s(item.get("title"));
            throw new KDBizException(String.format(ResManager.loadKDString("节点[%s]中子流程字段必填", "SubFlowParser_3",
                    "isc-iscb-platform-core", new Object[0]), title));
        }
        
        if (D.x(item.get("is_independent_mode"))) {
            parseWithObsoleteMode(node, item);
        } else {
            SubFlowInlined.parse(node, item);
        }
    }

    /**
     * The same outVar map is given to both the application and the callback. An ON_TERMINATED
     * listener is registered as well.
     */
    private void parseWithObsoleteMode(NodeBuilder node, Map<String, Object> item) {
        long subFlowReleasedId = getSubFlowReleasedId(node, item);
        Map<String, Object> input = getInputMap(node, item);
        Map<String, Object> outVar = getOutputMap(node, item);
        Application app = new SubFlowApplication(subFlowReleasedId, input, outVar);
        Callback callback = new SubFlowCallback(outVar);
        node.biz(app, callback);
        node.listener(Event.ON_TERMINATED, new SubFlowCallListenerOnTerminated());
    }

    /**
     * Every configured output key is kept in configuration order. An empty "value" maps to null
     * instead of a setter, so the key is still present with nothing to write to.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getOutputMap(NodeBuilder node, Map<String, Object> item) {
        Map<String, Object> outVar;
        Map<String, Object> output = (Map<String, Object>) item.get(OUTPUT);
        // The cast map is used without a null check, so this mode needs an "output" map in the
        // item.
        Map<String, Object> subFlowOutput = new LinkedHashMap<String, Object>(output.size());
        for (Map.Entry<String, Object> entry : output.entrySet()) {
            Map<String, Object> values = (Map<String, Object>) entry.getValue();
            String var = D.s(values.get(VALUE));
            if (StringUtil.isEmpty(var)) {
                subFlowOutput.put(entry.getKey(), null);
            } else {
                subFlowOutput.put(entry.getKey(), ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), var));
            }
        }
        outVar = subFlowOutput;
        return outVar;
    }

    /**
     * For each key, a non-empty "value" becomes a parsed getter. Otherwise a non-empty "fixed" is
     * wrapped as a constant getter. If both are empty the key maps to null. This mode does not
     * reject missing input entries as SubFlowInlined does.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getInputMap(NodeBuilder node, Map<String, Object> item) {
        Map<String, Object> input = (Map<String, Object>) item.get(INPUT);
        Map<String, Object> subFlowInput = new LinkedHashMap<String, Object>(input.size());
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            Map<String, String> values = (Map<String, String>) entry.getValue();
            String fixed = values.get("fixed");
            String var = values.get(VALUE);
            if (!StringUtil.isEmpty(var)) {
                subFlowInput.put(entry.getKey(), ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
            } else if (!StringUtil.isEmpty(fixed)) {
                subFlowInput.put(entry.getKey(), new ExprGetter(fixed, null));
            } else {
                subFlowInput.put(entry.getKey(), null);
            }
        }
        return subFlowInput;
    }

    private boolean isSubFlowEmpty(Map<String, Object> item) {
        return item.get("sub_flow") == null;
    }

    /**
     * Shared by both modes. It first resolves the resource named by "sub_flow", using the node
     * title, and then looks up the released flow for its id.
     */
    static long getSubFlowReleasedId(NodeBuilder node, Map<String, Object> item) {
        FlowBuilder flowBuilder = node.getFlowBuilder();
        Resource resource = ServiceFlowParser.getResource(flowBuilder, D.s(item.get("sub_flow")), D.s(item.get("title")));
        long subFlowId = resource.getId();
        long releasedId = ServiceFlowParser.findReleasedFlowId(subFlowId);
        // A released id of zero or less means no released version was found. Parsing then stops
        // with a message naming the node title.
        if (releasedId > 0) {
            return releasedId;
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("请先发布子流程%s", "SubFlowParser_4", "isc-iscb-platform-core", new Object[0]), item.get("title")));
        }
    }

}
