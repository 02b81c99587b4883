/*
 * Configures a data-comparison node. parse requires a comparison-schema alias, resolves it to a
 * DataCompResource and passes that schema object plus a parameter map to a DataCompApplication.
 * The map always carries "input", which maps parameter names to getters built from a fixed value
 * or a variable expression. It may also carry "src_data_var", a setter paired with whether that
 * variable is a collection, and "state_var", a plain setter. A wrong resource type, or an input
 * with neither a fixed value nor a variable, stops parsing with an exception.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.DataCompResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataCompApplication;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompParser implements NodeParser, Const {

    public static final String SRC_DATA_VAR = "src_data_var";

    private static final String SCHEMA = "schema";

    private static final String INPUT = "input";

    public static final String PARAM_NAME = "param_name";

    public static final String PARAM_VAR_FIXED = "param_var_fixed";

    public static final String PARAM_VAR = "param_var";

    @Override
    public void parse(NodeBuilder node, Map<String, Object> m) {
        String title = node.getTitle();
        String alias = D.s(m.get(SCHEMA));
        checkSchema(title, alias);
        DynamicObject schema = getSchema(node, alias);
        Map<String, Object> map = getMap(node, m);

        Application app = new DataCompApplication(schema, map);
        node.biz(app);
    }

    /**
     * The alias is resolved through the flow builder. The instanceof test rejects any other
     * resource type and also a null result, since instanceof is false for null.
     */
    private DynamicObject getSchema(NodeBuilder node, String alias) {
        FlowBuilder flowBuilder = node.getFlowBuilder();

        Resource resource = ServiceFlowParser.getResource(flowBuilder, alias, node.getTitle());
        if (!(resource instanceof DataCompResource)) {
            throw new IscBizException(
                    String.format(
                            ResManager.loadKDString("节点［%s］中对比方案资源类型不正确，应为对比方案。",
                                    "DataCompParser_8", "isc-iscb-platform-core", new Object[0]),
                            node.getTitle()));
        }
        return resource.getDynamicObject();
    }

    private Map<String, Object> getMap(NodeBuilder node, Map<String, Object> m) {
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> input = (Map<String, Map<String, Object>>)m.get(INPUT);
        // Holds at most three keys: input, src_data_var and state_var.
        Map<String, Object> map = new HashMap<>(3);
        Map<String, Object> dcInput = getInputParam(node, input);
        map.put(INPUT, dcInput);
        // The source and state variables are optional; when they are blank, their keys are simply
        // absent from the map rather than mapped to null.
        setSrcVar(node, m, map);
        setStateVar(node, m, map);
        return map;
    }

    private void setStateVar(NodeBuilder node, Map<String, Object> m, Map<String, Object> map) {
        String state = D.s(m.get("state_var"));
        if (!StringUtil.isEmpty(state)) {
            map.put("state_var", ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), state));
        }
    }

    private void setSrcVar(NodeBuilder node, Map<String, Object> m, Map<String, Object> map) {
        String srcVar = D.s(m.get(SRC_DATA_VAR));
        if (!StringUtil.isEmpty(srcVar)) {
            map.put(SRC_DATA_VAR, getVariableSetterPair(node, srcVar));
        }
    }

    /**
     * Entries are keyed by param_name, not by the outer map key, so two entries with the same
     * param_name leave only the one iterated last. A non-empty fixed value takes precedence over
     * the variable expression.
     */
    private Map<String, Object> getInputParam(NodeBuilder node,
            Map<String, Map<String, Object>> input) {
        Map<String, Object> dcInput = new HashMap<>(input.size());
        for (Map.Entry<String, Map<String, Object>> m : input.entrySet()) {
            String paramsName = D.s(m.getValue().get(PARAM_NAME));
            String value = D.s(m.getValue().get(PARAM_VAR_FIXED));
            String expr = D.s(m.getValue().get(PARAM_VAR));
            if (!StringUtil.isEmpty(value)) {
                // 固定值
                dcInput.put(paramsName, new ExprGetter(value, null));
            } else if (!StringUtil.isEmpty(expr)) {
                dcInput.put(paramsName,
                        ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), expr));
            } else {
                // An entry with neither a fixed value nor a variable is rejected here, whereas API
                // nodes accept it as a null getter.
                throw new IscBizException(String.format(
                        ResManager.loadKDString("节点［%s］中对比方案的输入参数固定值和变量至少配置一项。",
                                "DataCompParser_9", "isc-iscb-platform-core", new Object[0]),
                        node.getTitle()));
            }
        }
        return dcInput;
    }

    /**
     * Pairs the setter for var with TRUE when the root variable's declared data type is a
     * CollectionDataType, and FALSE otherwise. A null var yields (null, FALSE) without any lookup.
     */
    private Pair<ExprSetter, Boolean> getVariableSetterPair(NodeBuilder node, String var) {
        ExprSetter setter = null;
        Boolean isArray = Boolean.FALSE;
        if (var != null) {
            String varName = getVarName(var);
            // Only the root variable name is looked up, so a path such as "bill.entry" must start
            // with a variable declared on the node, or Assert.notNull fails.
            VariableBuilder builder = node.getVariable(varName);
            Assert.notNull(builder,
                    String.format(
                            ResManager
                                    .loadKDString("节点[%1$s]的流程变量%2$s不存在!", "DataCompParser_10",
                                            "isc-iscb-platform-core", new Object[0]),
                            node.getTitle(), varName));
            if (builder.getDataType() instanceof CollectionDataType) {
                isArray = Boolean.TRUE;
            }
            setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), var);
        }
        return new Pair<>(setter, isArray);
    }

    /**
     * "order.items" yields "order". A leading dot gives index 0, which is not greater than 0, so
     * ".items" is returned unchanged, as is any name without a dot.
     */
    private String getVarName(String varText) {
        int index = varText.indexOf('.');
        return index > 0 ? varText.substring(0, index) : varText;
    }

    private void checkSchema(String title, String alias) {
        if (StringUtil.isEmpty(alias)) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("数据治理节点[%s]的对比方案为必填项。", "DataCompParser_11",
                                    "isc-iscb-platform-core",
                                    new Object[] {}), title));
        }
    }

}
