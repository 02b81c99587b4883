/*
 * Describes the parameters of an open API that starts a released service flow. makeBodyEntries
 * resolves the flow from the API's service_flow_id and keeps it in a field, so makeRespEntries
 * must run after it, which the base class's build order provides. Each flow input variable becomes
 * a body row: a simple value becomes one field, and a metadata-schema variable becomes a STRUCT
 * row followed by its schema's properties, nested one level deeper for each ENTRIES property. The
 * response always starts with the instance id and an output STRUCT, under which the flow's output
 * variables are laid out the same way.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * 对应API类型：
 * 执行流程
 */
public class OpenApiFormIscFlowApi extends OpenApiVersion2Builder {
    /**
     * Released flow found by checkApiParam; null until makeBodyEntries has run on this instance.
     */
    private Flow flow;
    @Override
    protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
        checkApiParam(api);

        DynamicObjectCollection bodyEntries = svc.getDynamicObjectCollection("bodyentryentity");
        bodyEntries.clear();
        addInputParam(bodyEntries);
        return bodyEntries;
    }

    private void checkApiParam(DynamicObject api) {
        DynamicObject serviceFlow = api.getDynamicObject("service_flow");
        if (serviceFlow == null) {
            String number = api.getString("number");
            throw new IscBizException(String.format(ResManager.loadKDString("发布编码为（%s）的集成对象转API到开放平台失败，原因：集成对象转API没有关联【集成对象】。", "OpenApiFormIscFlowApi_5", "isc-iscb-platform-core", new Object[0]), number));
        }
        // Only the presence of service_flow is checked here; the flow itself is found from the
        // service_flow_id value through the released-flow lookup.
        long flowId = ServiceFlowParser.findReleasedFlowId(api.getLong("service_flow_id"));
        flow = ServiceFlowParser.getFlow(flowId);
    }

    private void addInputParam(DynamicObjectCollection inputEntries){
        List<? extends Variable> inputVariables = flow.getInputVariables();
        for (Variable variable : inputVariables) {
            parseInputVariable(inputEntries, variable);
        }
    }

    /**
     * A variable's define map decides its row: category isc_metadata_schema expands a schema,
     * isc_type_simple_value adds one field typed by define.type, and any other category (compared
     * ignoring case) throws with the category and variable name. Top-level inputs always get pid 0
     * and level 1.
     */
    private void parseInputVariable(DynamicObjectCollection inputEntries, Variable variable) {
        Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
        String category = D.s(varDefine.get("category"));
        int level = 1;
        if ("isc_metadata_schema".equalsIgnoreCase(category)) {
            addSchema2Input(inputEntries, varDefine, level);
        } else if ("isc_type_simple_value".equalsIgnoreCase(category)) {
            OpenApiField openApiField = new OpenApiField(varDefine, D.s(varDefine.get("type")));
            IscApiUtil.addInputField(inputEntries, 0L, IscApiUtil.getId(), level, openApiField);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的变量类别：%1$s(%2$s)", "OpenApiFormIscFlowApi_6", "isc-iscb-platform-core", new Object[0]), category, variable.getName()));
        }
    }

    /**
     * The schema variable's own row gets a fresh id and STRUCT type; define.type holds the
     * metadata schema id, and that schema's prop_entryentity rows are added at level+1 with this
     * id as parent.
     */
    private void addSchema2Input(DynamicObjectCollection inputEntries, Map<String, Object> varDefine, int level) {
        long id = IscApiUtil.getId();
        OpenApiField openApiField = new OpenApiField(varDefine, "STRUCT");
        IscApiUtil.addInputField(inputEntries, 0L, id, level, openApiField);
        DynamicObject metaSchema = MetaDataSchema.get(D.l(varDefine.get("type")));
        DynamicObjectCollection propList = metaSchema.getDynamicObjectCollection("prop_entryentity");
        addProp2Input(inputEntries, metaSchema, propList, id, level+1);
    }

    /**
     * Each property gets a new id; an ENTRIES property looks up its child schema by data_schema
     * within the same top-level metaSchema and recurses one level deeper with the property as
     * parent. For example, a schema variable at level 1 puts its props at 2 and the fields of an
     * ENTRIES prop at 3.
     */
    private void addProp2Input(DynamicObjectCollection inputEntries, DynamicObject metaSchema, DynamicObjectCollection propList, long parentId, int level){
        for (DynamicObject prop : propList) {
            long id;
            id = IscApiUtil.getId();
            OpenApiField openApiField = new OpenApiField(prop, "prop_name", "prop_label", "data_type");
            IscApiUtil.addInputField(inputEntries, parentId, id, level, openApiField);
            if (isEntries(prop.getString("data_type"))) {
                DynamicObject entries = JsonSampleUtil.findMetaByDataSchema(metaSchema, prop.getString("data_schema"));
                DynamicObjectCollection entryList = entries.getDynamicObjectCollection("prop_entryentity");
                addProp2Input(inputEntries, metaSchema, entryList, id, level + 1);
            }
        }
    }

    /**
     * Matches any data type beginning with ENTRIES; a null type counts as not entries.
     */
    private boolean isEntries(String type){
        return type != null && type.startsWith("ENTRIES");
    }

    @Override
    protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
        outputEntries.clear();
        addOutputParam(outputEntries);
        return outputEntries;
    }

    /**
     * Both fixed rows are at level 1 with pid 0; the id of the output STRUCT is kept so that every
     * output variable hangs under it.
     */
    private void addOutputParam(DynamicObjectCollection outputEntries){
        int level = 1;
        addBaseInfo(outputEntries, "id", "long", ResManager.loadKDString("流程实例id", "OpenApiFormIscFlowApi_3", "isc-iscb-platform-core", new Object[0]), IscApiUtil.getId(), level);
        long id = IscApiUtil.getId();
        addBaseInfo(outputEntries, "output", "STRUCT", ResManager.loadKDString("输出参数", "OpenApiFormIscFlowApi_4", "isc-iscb-platform-core", new Object[0]), id, level);
        List<? extends Variable> outputVariables = flow.getOutputVariables();
        for (Variable variable : outputVariables) {
            parseOutputVariable(outputEntries, level, id, variable);
        }
    }

    /**
     * Output variables sit one level below the output STRUCT: a simple value becomes a level 2 row
     * whose parent is the STRUCT id, and the same category rules as the inputs apply.
     */
    private void parseOutputVariable(DynamicObjectCollection outputEntries, int level, long id, Variable variable) {
        Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
        String category = D.s(varDefine.get("category"));
        if ("isc_metadata_schema".equalsIgnoreCase(category)) {
            addSchema2Output(outputEntries, level, id, varDefine);
        } else if ("isc_type_simple_value".equalsIgnoreCase(category)) {
            OpenApiField openApiField = new OpenApiField(varDefine, D.s(varDefine.get("type")));
            IscApiUtil.addOutputField(outputEntries, id, IscApiUtil.getId(), level + 1, openApiField);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的变量类别：%1$s(%2$s)", "OpenApiFormIscFlowApi_6", "isc-iscb-platform-core", new Object[0]), category, variable.getName()));
        }
    }

    /**
     * The schema variable's row goes at level+1 under the output STRUCT and its properties at
     * level+2, so with level 1 they land at 2 and 3.
     */
    private void addSchema2Output(DynamicObjectCollection outputEntries, int level, long parentId, Map<String, Object> varDefine) {
        long id = IscApiUtil.getId();
        OpenApiField openApiField = new OpenApiField(varDefine, "STRUCT");
        IscApiUtil.addOutputField(outputEntries, parentId, id, level+1, openApiField);
        DynamicObject metaSchema = MetaDataSchema.get(D.l(varDefine.get("type")));
        DynamicObjectCollection propList = metaSchema.getDynamicObjectCollection("prop_entryentity");
        addProp2Output(outputEntries, metaSchema, propList, id, level + 2);
    }

    /**
     * Same recursion as addProp2Input but writing response rows; the parameter named inputEntries
     * is the response collection.
     */
    private void addProp2Output(DynamicObjectCollection inputEntries, DynamicObject metaSchema, DynamicObjectCollection propList, long parentId, int level){
        for (DynamicObject prop : propList) {
            long id;
            id = IscApiUtil.getId();
            OpenApiField openApiField = new OpenApiField(prop, "prop_name", "prop_label", "data_type");
            IscApiUtil.addOutputField(inputEntries, parentId, id, level, openApiField);
            if (isEntries(prop.getString("data_type"))) {
                DynamicObject entries = JsonSampleUtil.findMetaByDataSchema(metaSchema, prop.getString("data_schema"));
                DynamicObjectCollection entryList = entries.getDynamicObjectCollection("prop_entryentity");
                addProp2Output(inputEntries, metaSchema, entryList, id, level + 1);
            }
        }
    }

    /**
     * Writes one response row whose type and example come from
     * OpenApiField.structTypeToOpenApiType; pid is always 0, so the row is placed at the top of
     * the tree.
     */
    private void addBaseInfo(DynamicObjectCollection outputEntries, String name, String type, String title, long id, int level){
        DynamicObject outputEntry = outputEntries.addNew();
        outputEntry.set("id", id);
        outputEntry.set("respparamname", name);
        outputEntry.set("respdes", title);
        DataType openApiType = OpenApiField.structTypeToOpenApiType(type);
        Object object = openApiType.defaultValue();
        outputEntry.set("respparamtype", openApiType.type());
        // A default of "-" stays as is; other defaults are JSON-encoded.
        outputEntry.set("respexample", "-".equals(object) ? "-" : JSON.toJSONString(object));
        outputEntry.set("is_resp_mul_value", Boolean.FALSE);
        outputEntry.set("pid", 0);
        outputEntry.set("resp_level", level);
    }
}
