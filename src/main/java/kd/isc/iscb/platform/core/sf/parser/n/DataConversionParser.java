/*
 * Configures a data-conversion node that links a source variable and a target variable through a
 * data-copy schema resource. parse requires the schema name and both variable names, and checks
 * that both variables exist on the node. It rejects a source array paired with a non-array target.
 * It then requires the named resource to be a DataCopySchemaResource and builds a
 * DataConversionApplication. That application receives the schema, both variable names, the title
 * and whether the target is an array.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataConversionApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class DataConversionParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        String dataCopyName = D.s(item.get("data_copy"));
        String srcVarName = D.s(item.get("src_var"));
        String tarVarName = D.s(item.get("tar_var"));
        // The title used in every message here comes from the item's own "title" entry, not from
        // node.getTitle().
        String title = D.s(item.get("title"));
        // Only null is rejected by these three checks; the variable names are then validated
        // against the node's variables.
        if (dataCopyName == null)
            throw new KDBizException(String
                .format(ResManager.loadKDString("节点 (%s) , 集成方案为必填项.", "DataConversionParser_11",
                    "isc-iscb-platform-core", new Object[] {}), title));
        if (srcVarName == null)
            throw new KDBizException(String
                    .format(ResManager.loadKDString("节点 (%s) , 来源数据（变量）为必填项.", "DataConversionParser_12",
                        "isc-iscb-platform-core", new Object[] {}), title));
        if (tarVarName == null)
            throw new KDBizException(String
                    .format(ResManager.loadKDString("节点 (%s) , 目标数据（变量）为必填项.", "DataConversionParser_13",
                        "isc-iscb-platform-core", new Object[] {}), title));

        // Existence must be checked before getVariableIsArray, which calls isArray on the
        // VariableBuilder without a null test.
        checkVariables(node, srcVarName, tarVarName, title);
        boolean srcVariableIsArray = getVariableIsArray(node, srcVarName);
        boolean tarVariableIsArray = getVariableIsArray(node, tarVarName);
        // Array source into a single-value target fails. Single into array, array into array and
        // single into single all continue.
        if (srcVariableIsArray && !tarVariableIsArray) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("节点 (%1$s) ,来源变量(%2$s)是数组，目标变量 (%3$s) 不是数组",
                        "DataConversionParser_14",
                        "isc-iscb-platform-core", new Object[] {}), title, srcVarName, tarVarName));
        }
        DynamicObject schema = getDataCopyById(node, dataCopyName, title);
        Application app = new DataConversionApplication(schema, srcVarName, tarVarName, title,
            tarVariableIsArray);
        node.biz(app);
    }

    private boolean getVariableIsArray(NodeBuilder node, String name) {
        VariableBuilder variableInfo = node.getVariable(name);
        return variableInfo.isArray();
    }

    private void checkVariables(NodeBuilder node, String srcVarName, String tarVarName,
        String title) {
        VariableBuilder srcVariable = node.getVariable(srcVarName);
        VariableBuilder tarVariable = node.getVariable(tarVarName);
        if (srcVariable == null) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("节点 (%1$s) ,来源数据变量(%2$s)不存在：%3$s", "DataConversionParser_15",
                        "isc-iscb-platform-core", new Object[] {}), title, srcVarName, srcVariable));
        }
        if (tarVariable == null) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("节点 (%1$s) ,来源数据变量(%2$s)不存在：%3$s", "DataConversionParser_15",
                        "isc-iscb-platform-core", new Object[] {}), title, tarVarName, tarVariable));
        }
    }

    /**
     * The name is resolved through the flow builder, and Assert.isTrue fails for any other
     * resource type or a null resource before getDynamicObject is reached.
     */
    private DynamicObject getDataCopyById(NodeBuilder node, String dataCopyName, String title) {
        Resource resource =
            ServiceFlowParser.getResource(node.getFlowBuilder(), dataCopyName, title);
        Assert.isTrue(resource instanceof DataCopySchemaResource,
            String.format(
                ResManager.loadKDString("节点 (%1$s) ,的资源（%2$s)类型不是集成方案!",
                    "DataConversionParser_16",
                    "isc-iscb-platform-core", new Object[] {}),
                title, dataCopyName));
        return resource.getDynamicObject();
    }
}
