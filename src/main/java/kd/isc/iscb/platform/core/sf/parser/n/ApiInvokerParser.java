/*
 * Builds an ApiFunctionApplication for an API node from its configuration map and attaches it to
 * the node. parse first rejects a missing function reference and resolves it to a Resource through
 * the flow builder. It then requires the resource's category to equal the configured func_type,
 * ignoring case. Each configured input becomes an ExprGetter, either a fixed literal or a parsed
 * variable expression, and each output becomes an ExprSetter, both kept in configured order. The
 * application receives these maps together with the resource id, the API resource type and the
 * caller value.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ApiFunctionApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

public class ApiInvokerParser implements NodeParser, Const {

    private static final String FUNC = "func";

    private static final String FUNC_TYPE = "func_type";

    private static final String INPUT = "input";

    private static final String OUTPUT = "output";

    private static final String FIXED_VALUE = "fixed_value";

    private static final String VAR_VALUE = "var_value";

    @Override
    public void parse(NodeBuilder node, Map<String, Object> m) {
        String title = node.getTitle();
        String func = D.s(m.get(FUNC));
        checkFunc(title, func);
        FlowBuilder flowBuilder = node.getFlowBuilder();
        // The function name is resolved against the whole flow builder, so the resource can be
        // declared anywhere in the flow rather than only on this node.
        Resource resource = ServiceFlowParser.getResource(flowBuilder, func, node.getTitle());
        String entityType = D.s(m.get(FUNC_TYPE));
        // The category check runs before the id is read, so a resource of the wrong kind never
        // reaches the application.
        checkResourceType(title, resource, entityType);
        long id = resource.getId();
        String caller = D.s(m.get("caller"));
        Map<String, Object> input = getInputMap(node, m);
        Map<String, ExprSetter> output = getOutputMap(node, m);
        // The same func_type string that just passed the category comparison selects the API
        // resource type, so the two cannot disagree.
        ApiResourceType apiResource = ApiResourceType.getApiResource(entityType);
        Application app = new ApiFunctionApplication(id, apiResource, input, output, caller);
        node.biz(app);

    }

    private void checkFunc(String title, String func) {
        if (StringUtil.isEmpty(func))
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("API节点[%s]的API&函数为必填项。", "ApiInvokerParser_4",
                                    "isc-iscb-platform-core",
                                    new Object[] {}), title));
    }

    private void checkResourceType(String title, Resource resource, String entityType) {
        // The category is turned into text with String.valueOf so it can be compared with the
        // configured string, ignoring case.
        String resourceType = String.valueOf(resource.getCategory());
        if (!resourceType.equalsIgnoreCase(entityType)) {
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "API节点[%1$s]资源类型不匹配，应为：%2$s,实际的资源类型为：%3$s",
                    "ApiInvokerParser_5",
                    "isc-iscb-platform-core",
                    new Object[] {}),
                    title, resourceType, entityType));
        }
    }

    /**
     * Each input entry's value is itself a map holding fixed_value and var_value. A non-empty
     * fixed value wins over the variable: an entry {fixed_value:"10", var_value:"x"} becomes a
     * literal getter for "10", and "x" is never parsed.
     */
    private Map<String, Object> getInputMap(NodeBuilder node, Map<String, Object> m) {

        Map<String, Object> input = (Map<String, Object>)m.get(INPUT);
        // LinkedHashMap keeps the parameters in the order they were configured, sized from the
        // source map.
        Map<String, Object> apiInput = new LinkedHashMap<>(input.size());
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            Map<String, String> values = (Map<String, String>)entry.getValue();
            String fixed = values.get(FIXED_VALUE);
            String var = values.get(VAR_VALUE);
            if (!StringUtil.isEmpty(fixed)) {
                // A fixed value is wrapped as a literal getter with a null second argument instead
                // of being parsed as an expression.
                apiInput.put(entry.getKey(), new ExprGetter(fixed, null));
            } else if (!StringUtil.isEmpty(var)) {
                apiInput.put(entry.getKey(),
                        ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
            } else {
                // A parameter with neither value set keeps its key with a null getter; it is
                // neither dropped nor rejected, unlike the data-comparison node, which throws in
                // that case.
                apiInput.put(entry.getKey(), null);
            }
        }
        return apiInput;
    }

    /**
     * Outputs only consult var_value. A non-empty expression is parsed into a setter bound to the
     * flow, while an empty one maps the output key to null instead of removing it, so the result
     * map has exactly the configured keys.
     */
    private Map<String, ExprSetter> getOutputMap(NodeBuilder node, Map<String, Object> m) {

        Map<String, Object> output = (Map<String, Object>)m.get(OUTPUT);
        Map<String, ExprSetter> apiOutput = new LinkedHashMap<>(output.size());
        for (Map.Entry<String, Object> entry : output.entrySet()) {
            Map<String, Object> values = (Map<String, Object>)entry.getValue();
            String var = D.s(values.get(VAR_VALUE));
            if (StringUtil.isEmpty(var)) {
                apiOutput.put(entry.getKey(), null);
            } else {
                apiOutput.put(entry.getKey(),
                        ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), var));
            }
        }
        return apiOutput;
    }
}
