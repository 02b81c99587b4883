/*
 * Turns a start-scheme node's configuration into a DataCopyTriggerApplication attached to the node
 * builder. parse checks three things in turn: that dc_trigger names a variable, that the variable
 * resolves to a DataCopyTriggerResource, and that the resource yields a non-null DynamicObject.
 * Each failed check raises an IscBizException prefixed with the node's title. It then builds
 * optional setters for the execution and state variables and, depending on filter_type, turns
 * filter_entries or param_entries into fixed-value or expression getters. The per-node message
 * prefix is passed to the helpers as an argument, so no state is kept between calls.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.DataCopyTriggerResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataCopyTriggerApplication;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

@SuppressWarnings("unchecked")
public class DataCopyTriggerParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        FlowBuilder flowBuilder = node.getFlowBuilder();
        // A localized prefix that names the node by its title, reused by the checks and error
        // messages below.
        String prefixMsg = String.format(ResManager.loadKDString("标题为[%s]的启动方案节点", "DataCopyTriggerParser_12", "isc-iscb-platform-core", new Object[0]),
                node.getTitle());

        Map<String, Object> dcTrigger = (Map<String, Object>) item.get("dc_trigger");
        // Rejects both a missing dc_trigger map and one whose var is null, so the var read next
        // has already been checked.
        checkTriggerNotNull(prefixMsg, dcTrigger);

        String triggerVar = D.s(dcTrigger.get("var"));
        Resource resource = ServiceFlowParser.getResource(flowBuilder, triggerVar, node.getTitle());
        // The order matters: the resource type is checked before its object is read, and the
        // object's null check comes after that.
        checkTriggerVarTypeValid(prefixMsg, triggerVar, resource);

        DynamicObject dataCopyTrigger = resource.getDynamicObject();
        checkTriggerExists(prefixMsg, triggerVar, dataCopyTrigger);

        // Both output variables are optional. A missing key leaves the setter null, and the
        // application receives it as null.
        ExprSetter executionVarSetter = getExprSetter(node, item, "execution_var", prefixMsg);
        ExprSetter stateVarSetter = getExprSetter(node, item, "state_var", prefixMsg);

        DataCopyTriggerApplication app;
        // Only the exact value "filters" selects filter mode. Every other value, including a
        // missing one, uses the parameter entries.
        if ("filters".equals(item.get("filter_type"))) {
            List<Map<String, Object>> filterList = getFilters(item, flowBuilder, triggerVar, dataCopyTrigger);
            app = new DataCopyTriggerApplication(dataCopyTrigger, filterList, executionVarSetter, stateVarSetter);
        } else {
            Map<String, Object> paramGetterMap = getParams(item, flowBuilder, prefixMsg, dataCopyTrigger);
            app = new DataCopyTriggerApplication(dataCopyTrigger, paramGetterMap, executionVarSetter, stateVarSetter);
        }
        node.biz(app);
    }

    private List<Map<String, Object>> getFilters(Map<String, Object> item, FlowBuilder builder, String var, DynamicObject trigger) {
        List<Map<String, Object>> filterList = (List<Map<String, Object>>) item.get("filter_entries");
        // An absent or empty filter list fails with IllegalArgumentException. The message names
        // the trigger variable rather than using the node prefix.
        if (CollectionUtils.isEmpty(filterList)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("启动方案%s过滤条件为空，不允许执行!", "DataCopyTriggerParser_13", "isc-iscb-platform-core", new Object[0]), var));
        }
        List<Map<String, Object>> filters = new ArrayList<>(item.size());
        for(Map<String, Object> map : filterList) {
            // Works on a copy, so adding filter_value does not alter the configuration entry.
            Map<String, Object> temp = new HashMap<String, Object>(map);
            Object value = D.s(map.get("filter_value_fixed"));
            // The fixed value wins. filter_value_var is evaluated against the flow and the trigger
            // object only when the fixed value is null.
            if (value != null) {
                temp.put("filter_value", new ExprGetter(value, null));
            } else {
                String expr = D.s(map.get("filter_value_var"));
                temp.put("filter_value", ExprUtil.eval(expr, builder, trigger));
            }
            filters.add(temp);
        }
        return filters;
    }
    
    private Map<String, Object> getParams(Map<String, Object> item, FlowBuilder builder, String prefixMsg, DynamicObject trigger) {
        // The parameter entries use the keys param_entries, variables_value_fixed and
        // variables_value, which differ from the schema parser's params_entry, params_var_fixed
        // and params_var.
        List<Map<String, Object>> paramEntries = (List<Map<String, Object>>) item.get("param_entries");
        checkParamEntriesNotEmpty(prefixMsg, paramEntries);
        
        // Keyed by params_name, so a repeated name keeps only the last entry's getter.
        Map<String, Object> paramGetterMap = new HashMap<>(paramEntries.size());
        for (Map<String, Object> m : paramEntries) {
            String paramsName = D.s(m.get("params_name"));
            Object value = D.s(m.get("variables_value_fixed"));
            // With no fixed value, the variables_value text is compiled as an expression. For
            // example, fixed null with an expression "x" stores the evaluated getter for x.
            if (value == null) {
                String expr = D.s(m.get("variables_value"));
                paramGetterMap.put(paramsName, ExprUtil.eval(expr, builder, trigger));
            } else {
                paramGetterMap.put(paramsName, new ExprGetter(value, null));
            }
        }
        return paramGetterMap;
    }

    private void checkParamEntriesNotEmpty(String prefixMsg, List<Map<String, Object>> paramEntries) {
        // Treats null and zero size alike as empty, and raises an IscBizException with the node
        // prefix.
        if (paramEntries == null || paramEntries.size() == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "%s的参数分录为空，不允许执行", "DataCopyTriggerParser_14", "isc-iscb-platform-core", new Object[0]),
                    prefixMsg));
        }
    }

    private void checkTriggerExists(String prefixMsg, String triggerVar, DynamicObject dataCopyTrigger) {
        if (dataCopyTrigger == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("%1$s根据变量[%2$s]获取到的启动方案为空", "DataCopyTriggerParser_15", "isc-iscb-platform-core", new Object[0]),
                    prefixMsg, triggerVar));
        }
    }

    private void checkTriggerVarTypeValid(String prefixMsg, String triggerVar, Resource resource) {
        if (!(resource instanceof DataCopyTriggerResource)) {
            // The message includes the actual resource class, which shows which wrong resource
            // type was configured.
            throw new IscBizException(String.format(ResManager.loadKDString("%1$s的变量[%2$s]的类型不是启动方案类型，而是%3$s", "DataCopyTriggerParser_16", "isc-iscb-platform-core", new Object[0]),
                    prefixMsg, triggerVar, resource.getClass()));
        }
    }

    private void checkTriggerNotNull(String prefixMsg, Map<String, Object> dcTrigger) {
        if (dcTrigger == null || D.s(dcTrigger.get("var")) == null) {
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "%s必须选择一个启动方案类型资源。", "DataCopyTriggerParser_17", "isc-iscb-platform-core", new Object[0]),
                    prefixMsg));
        }
    }

    /**
     * Returns null when the item has no value under varName. Otherwise it confirms the flow
     * variable exists before parsing the text into a setter.
     */
    private ExprSetter getExprSetter(NodeBuilder node, Map<String, Object> item, String varName, String prefixMsg) {
        ExprSetter setter = null;
        String expr = D.s(item.get(varName));
        if (expr != null) {
            checkFlowVar(node, expr, prefixMsg);
            setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), expr);
        }
        return setter;
    }

    private void checkFlowVar(NodeBuilder node, String executionVar, String prefixMsg) {
        // Checks existence only. The data type is not inspected, so unlike the other parsers no
        // array flag is produced.
        VariableBuilder builder = node.getVariable(executionVar);
        if (builder == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("%1$s的流程变量%2$s不存在!", "DataCopyTriggerParser_18", "isc-iscb-platform-core", new Object[0]),
                    prefixMsg, executionVar));
        }
    }
}
