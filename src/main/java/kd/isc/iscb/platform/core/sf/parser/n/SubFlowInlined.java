/*
 * Turns a sub-flow node into an inline call of the released sub-flow, storing the released id on
 * the node as the SUB_FLOW_ID attribute. Each formal input and output of the sub-flow is bound to
 * a variable name. A name that is already a flow variable is used as is; otherwise a node-scoped
 * "I_" or "O_" variable is declared. Listeners copy values between these variables and the parent
 * flow through parsed getter or setter expressions. The resulting name arrays are handed to
 * node.call together with a loader that always returns the sub-flow parsed here.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

public class SubFlowInlined {

    /**
     * A node is treated as a sub-flow node only when its definition carries the SUB_FLOW_ID
     * attribute that parse sets.
     */
    public static boolean isSubFlowNode(Execution e) {
        return e.getDefine().getAttribute("SUB_FLOW_ID") != null;
    }

    /**
     * The released id must be resolved first, because it is both stored on the node and used to
     * load the sub-flow. Inputs and outputs are then collected in the order the sub-flow declares
     * its formal variables.
     */
    static void parse(NodeBuilder node, Map<String, Object> item) {
        long subflowId = SubFlowParser.getSubFlowReleasedId(node, item);
        node.setAttribute("SUB_FLOW_ID", subflowId);
        // RecordSubFlowId reads the attribute back from the execution's definition when it is
        // created.
        node.listener(Event.ON_CREATED, new RecordSubFlowId());
        Flow subflow = ServiceFlowParser.getFlow(subflowId);
        List<String> inputs = prepareInputs(node, subflow, item);
        List<String> outputs = prepareOutputs(node, subflow, item);
        node.call(new InlineSubFlowLoader(subflow), inputs.toArray(new String[] {}), outputs.toArray(new String[] {}));
    }

    private static List<String> prepareOutputs(NodeBuilder node, Flow subflow, Map<String, Object> item) {
        List<? extends Variable> outputVariables = subflow.getOutputVariables();
        List<String> list = new ArrayList<String>(outputVariables.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> outputs = (Map<String, Object>) item.get("output");
        for (Variable formal : outputVariables) {
            @SuppressWarnings("unchecked")
            Map<String, String> values = (Map<String, String>) outputs.get(formal.getName());
            list.add(getOrCreateOutputVariable(node, formal, values));
        }
        return list;
    }

    /**
     * A "value" naming an existing flow variable is returned directly. A missing entry or an empty
     * "value" gets an "O_" variable with a null setter, so the result stays unused. Any other
     * "value" is parsed as a setter expression. For example, formal "total" bound to a
     * non-variable expression becomes "O_total", which is written through that setter.
     */
    private static String getOrCreateOutputVariable(NodeBuilder node, Variable formal, Map<String, String> values) {
        if (values == null) {
            return prepareMiddleVariable(node, formal, (ExprSetter) null);
        }
        String var = D.s(values.get("value"));
        if (var == null) {
            return prepareMiddleVariable(node, formal, (ExprSetter) null);
        }
        if (node.getFlowBuilder().getVariable(var) != null) {
            return var;
        }
        ExprSetter setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), var);
        return prepareMiddleVariable(node, formal, setter);
    }

    private static String prepareMiddleVariable(NodeBuilder node, Variable formal, ExprSetter setter) {
        // With node id "n3" and formal "total", the declared id is "n3/O_total" and the returned
        // name is "O_total".
        String varname = "O_" + formal.getName();
        node.variable(node.getId() + "/" + varname, varname, formal.getTitle(), DataTypes.UNKNOWN);
        // After the sub-flow application completes, the listener pushes "O_" into the parent
        // through the setter.
        node.listener(Event.ON_APP_COMPLETED, new MiddleVariableSetter(varname, setter));
        return varname;
    }

    private static List<String> prepareInputs(NodeBuilder node, Flow subflow, Map<String, Object> item) {
        List<String> vars = new ArrayList<String>();
        @SuppressWarnings("unchecked")
        Map<String, Object> inputs = (Map<String, Object>) item.get("input");
        for (Variable formal : subflow.getInputVariables()) {
            @SuppressWarnings("unchecked")
            Map<String, String> values = (Map<String, String>) inputs.get(formal.getName());
            // Unlike outputs, every formal input needs a configured entry. A missing one aborts
            // parsing with the formal name and the node title.
            if (values != null) {
                vars.add(getOrCreateInputVariable(node, formal, values));
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("子流程输入变量“%1$s”没有设置参数值，请打开子流程节点“%2$s”重新设置。", "SubFlowInlined_1", "isc-iscb-platform-core"), formal.getName(), node.getTitle()));
            }
        }
        return vars;
    }

    private static String getOrCreateInputVariable(NodeBuilder node, Variable formal, Map<String, String> values) {
        // A non-empty "value" takes precedence over "fixed"; "fixed" is read only when "value" is
        // empty.
        String var = D.s(values.get("value"));
        if (var != null) {
            if (node.getFlowBuilder().getVariable(var) != null) {
                return var;
            }
            ExprGetter getter = ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var);
            return prepareMiddleVariable(node, formal, getter);
        } else {
            // Without a "value" expression, the "fixed" string is wrapped in an ExprGetter and
            // still routed through an "I_" variable.
            ExprGetter getter = new ExprGetter(D.s(values.get("fixed")), null);
            return prepareMiddleVariable(node, formal, getter);
        }
    }

    /**
     * This mirrors the output overload but uses the "I_" prefix. The variable is filled by a
     * listener registered on ON_READY.
     */
    private static String prepareMiddleVariable(NodeBuilder node, Variable formal, ExprGetter getter) {
        String varname = "I_" + formal.getName();
        node.variable(node.getId() + "/" + varname, varname, formal.getTitle(), DataTypes.UNKNOWN);
        node.listener(Event.ON_READY, new MiddleVariableGetter(varname, getter));
        return varname;
    }

    private final static class MiddleVariableGetter implements Listener {
        private String var;
        private ExprGetter getter;

        public MiddleVariableGetter(String var, ExprGetter getter) {
            this.var = var;
            this.getter = getter;
        }

        /**
         * Evaluates the getter against the execution and stores the result in the "I_" variable.
         */
        public void execute(Execution e) {
            Object value = getter.get(e);
            e.set(var, value);
        }
    }

    private final static class MiddleVariableSetter implements Listener {
        private String var;
        private ExprSetter setter;

        public MiddleVariableSetter(String var, ExprSetter setter) {
            this.var = var;
            this.setter = setter;
        }

        /**
         * A null setter marks an unmapped output, so the "O_" value is simply not copied back.
         */
        public void execute(Execution e) {
            if (setter != null) {
                Object value = e.get(var);
                setter.set(e, value);
            }
        }
    }

    private final static class InlineSubFlowLoader implements SubFlowLoader {
        private final Flow flow;

        private InlineSubFlowLoader(Flow flow) {
            this.flow = flow;
        }

        /**
         * The parent execution is ignored; every call gets the Flow loaded once during parsing.
         */
        public Flow getFlow(Execution parent) {
            return flow;
        }
    }

    private static final class RecordSubFlowId implements Listener {

        public void execute(Execution e) {
            // The attribute holds a long, so D.s converts it to a string before it is recorded.
            String flowId = D.s(e.getDefine().getAttribute("SUB_FLOW_ID"));
            ActivitySync.recordSubFlowId(e, flowId);
        }
    }
}
