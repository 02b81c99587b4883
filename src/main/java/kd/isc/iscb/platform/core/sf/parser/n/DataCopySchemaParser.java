/*
 * Turns a data-integration node's configuration map into a DataCopySchemaApplication and attaches
 * it to the node builder. parse looks up the resource named by data_copy.var, requires it to be a
 * DataCopySchemaResource, and builds optional setters for the source and target flow variables.
 * Depending on filter_type, it turns either the filter_entries list or the params_entry list into
 * value getters, each holding a fixed value or an expression evaluated against the schema. The
 * node title is stored in a field at the start of parse so the helper methods can put it in their
 * error messages, so the helpers rely on parse having set it first.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataCopySchemaApplication;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.misc.Pair;

@SuppressWarnings("unchecked")
public class DataCopySchemaParser implements NodeParser, Const {

    /**
     * Title of the node being parsed. It is set at the start of parse and read only by error
     * messages, so it always holds the last node this instance parsed.
     */
    private String title = null;

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        FlowBuilder flowBuilder = node.getFlowBuilder();
        title = node.getTitle();
        Map<String, Object> dataCopy = (Map<String, Object>) item.get("data_copy");
        // A missing data_copy entry stops parsing with a localized business error that names the
        // node.
        if (dataCopy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据集成节点[%s]的集成方案为必填项。", "DataCopySchemaParser_9", "isc-iscb-platform-core", new Object[0]), title));
        }
        
        String dataCopyVar = D.s(dataCopy.get("var"));
        Resource resource = ServiceFlowParser.getResource(flowBuilder, dataCopyVar, node.getTitle());
        // Any resource kind other than an integration schema fails the assertion, with a message
        // naming both the node and the variable.
        Assert.isTrue(resource instanceof DataCopySchemaResource, String.format(ResManager.loadKDString("节点[%1$s]的%2$s资源类型不正确，应为集成方案!", "DataCopySchemaParser_10", "isc-iscb-platform-core", new Object[0]), title, dataCopyVar));
        DynamicObject schema = resource.getDynamicObject();

        // Source and target variables are both optional. Each yields a pair of setter and
        // collection flag, which is (null, FALSE) when the key is absent.
        Pair<ExprSetter, Boolean> srcSetter = getVariableSetter(node, D.s(item.get("src_var")));
        Pair<ExprSetter, Boolean> tarSetter = getVariableSetter(node, D.s(item.get("tar_var")));
        DataCopySchemaApplication app;
        // Only the exact value "filters" selects filter mode. Any other value, including a missing
        // key, falls through to parameter mode.
        if ("filters".equals(item.get("filter_type"))) {
            List<Map<String, Object>> filterList = getFilterList(item, flowBuilder, dataCopyVar, schema);
            app = new DataCopySchemaApplication(schema, filterList, srcSetter, tarSetter);
        } else {
            Map<String, Object> params = getParams(item, flowBuilder, dataCopyVar, schema);
            app = new DataCopySchemaApplication(schema, params, srcSetter, tarSetter);
        }
        node.biz(app);
    }

    private List<Map<String, Object>> getFilterList(Map<String, Object> item, FlowBuilder builder, String var, DynamicObject schema) {
        List<Map<String, Object>> filterList = (List<Map<String, Object>>) item.get("filter_entries");
        // An absent or empty filter_entries list is rejected instead of producing an unfiltered
        // copy.
        if (CollectionUtils.isEmpty(filterList)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点[%1$s]的%2$s过滤条件为空，不允许执行!", "DataCopySchemaParser_11", "isc-iscb-platform-core", new Object[0]), title, var));
        }
        List<Map<String, Object>> filters = new ArrayList<>(item.size());
        for(Map<String, Object> map : filterList) {
            // Each entry is copied, so adding filter_value leaves the configuration map untouched.
            Map<String, Object> temp = new HashMap<String, Object>(map);
            Object value = D.s(map.get("filter_value_fixed"));
            // A fixed value takes priority, and filter_value_var is evaluated only when the fixed
            // value is null. For example, an entry with fixed "A" and var "x" gets a getter for
            // "A", and x is ignored.
            if (value != null) {
                temp.put("filter_value", new ExprGetter(value, null));
            } else {
                String expr = D.s(map.get("filter_value_var"));
                temp.put("filter_value", ExprUtil.eval(expr, builder, schema));
            }
            filters.add(temp);
        }
        return filters;
    }
    
    private Map<String, Object> getParams(Map<String, Object> item, FlowBuilder builder, String dataCopyVar, DynamicObject schema) {
        List<Map<String, Object>> paramEntries = (List<Map<String, Object>>) item.get("params_entry");
        if (CollectionUtils.isEmpty(paramEntries)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点[%1$s]的%2$s参数为空，不允许执行!", "DataCopySchemaParser_12", "isc-iscb-platform-core", new Object[0]), title, dataCopyVar));
        }
        
        // The result is keyed by params_name, so a repeated name overwrites the earlier getter and
        // the last entry wins.
        Map<String, Object> map = new HashMap<>(paramEntries.size());
        for (Map<String, Object> m : paramEntries) {
            String paramsName = D.s(m.get("params_name"));
            Object value = D.s(m.get("params_var_fixed"));
            // The checks run in the opposite order from the filters, but the rule is the same: a
            // fixed value wins, and otherwise params_var is evaluated.
            if (value == null) {
                String expr = D.s(m.get("params_var"));
                map.put(paramsName, ExprUtil.eval(expr, builder, schema));
            } else {
                map.put(paramsName, new ExprGetter(value, null));
            }
        }
        return map;
    }

    /**
     * Returns (null, FALSE) for null text. Otherwise it requires the root variable to exist on the
     * node, flags a CollectionDataType as an array, and parses the whole dotted text into the
     * setter.
     */
    private Pair<ExprSetter, Boolean> getVariableSetter(NodeBuilder node, String varText) {
        ExprSetter setter = null;
        Boolean isArray = Boolean.FALSE;
        if (varText != null) {
            String var = getVarName(varText);
            VariableBuilder builder = node.getVariable(var);
            Assert.notNull(builder, String.format(ResManager.loadKDString("节点[%1$s]的流程变量%2$s不存在!", "DataCopySchemaParser_13", "isc-iscb-platform-core", new Object[0]), title, var));
            if (builder.getDataType() instanceof CollectionDataType) {
                isArray = Boolean.TRUE;
            }
            setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), varText);
        }
        return new Pair<>(setter, isArray);
    }

    // Root variable name of a dotted path, e.g. "a.b.c" -> "a"
    private String getVarName(String varText) {
        int index = varText.indexOf('.');
        // index > 0 keeps text that starts with a dot whole, so ".a" stays ".a". Text with no dot
        // is returned as is.
        return index > 0 ? varText.substring(0, index) : varText;
    }
}
