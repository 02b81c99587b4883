/*
 * Builds the data for a Word XML document that describes a service-flow API. It picks a template
 * by the api record's asyn flag, then fills the inherited info map with input and output table
 * rows and pretty-printed JSON samples. Rows come from the released flow's input and output
 * variables, numbered by one running 1-based index. Variables of a variant type are also expanded
 * into the properties of their metadata schema, one entries level deep. Synchronous output gets id
 * and output rows; asynchronous output stores an id-only sample plus a separate table, sample and
 * dispatcher url.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.serviceflow.ServiceFlowApiDocGenerator;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

public class ExportServiceFlowApiToXml extends AbstractExportApiToXml {
    private static final String FIELD_PROP_NAME = "prop_name";


    public ExportServiceFlowApiToXml(DynamicObject api) {
        super(api);
        // Only the api number and a fixed category feed apiInfo; the first argument is left empty.
        apiInfo = new ApiInfo("", api.getString("number"), "isc_apic_by_sf");
    }

    @Override
    protected String getFileName() {
        // Asynchronous APIs use their own template, whose extra placeholders are filled by
        // setAsynOutput.
        if (api.getBoolean("asyn")) {
            return "xml/serviceFlowAsynTemplete.xml";
        }
        return "xml/serviceFlowTemplete.xml";
    }

    @Override
    protected void setInputTable() {
        // The stored service_flow_id is first mapped to its released flow id, so the table
        // reflects the released flow's input variables.
        List<? extends Variable> variables = ServiceFlowParser.getFlow(ServiceFlowParser.findReleasedFlowId(api.getLong("service_flow_id"))).getInputVariables();
        List<Object> input = new ArrayList<>();
        Map<String, Object> requires = new HashMap<>(variables.size());
        // index counts every table row, including expanded schema properties, while line counts
        // only top-level variables and together with the size picks the tree character.
        int index = 0;
        int line = 0;
        for (Variable var : variables) {
            String dataType = D.s(var.getType());
            index = setTableColumByVariable(index, var, dataType, input, line++, 0, variables.size());
            // The init value is cast to String[] and its first element is the sample default; a
            // variable without an init value gets null.
            String defaultValue = var.getInitValue() == null ? null : ((String[]) var.getInitValue())[0];
            setSampleStruct(requires, var, defaultValue);
            if (ApiToXmlUtil.isVariant(dataType)) {
                // Expanded properties start at deep 1, so they sit indented under the variable's
                // own row.
                index = setSampleVariant(input, index, var, 1);
            }
        }
        setSample(requires, "inputSample", null, true);
        info.put("input_table", input);
    }

    // 变量类型为数据模型时，展开其属性为表格行
    private int setSampleVariant(List<Object> input, int index, Variable var, int deep) {
        // The define attribute is read as a map; only category isc_metadata_schema is expanded,
        // and any other category returns index unchanged.
        Map<String, Object> varDefine = (Map<String, Object>) var.getAttribute("define");
        if ("isc_metadata_schema".equalsIgnoreCase(D.s(varDefine.get("category")))) {
            // The define's type value is used as the key of the metadata schema record to load.
            DynamicObject item = BusinessDataServiceHelper.loadSingle(D.s(varDefine.get("type")), "isc_metadata_schema");
            return setTableByMeta(input, index, item, deep);
        }
        return index;
    }

    /**
     * Each property becomes a row at deep; an entries-type property is followed by the rows of the
     * sub-schema named by its data_schema, at deep + 1. Sub-schema rows are written without
     * checking their own type, so nesting stops at one level.
     */
    private int setTableByMeta(List<Object> input, int index, DynamicObject meta, int deep) {
        DynamicObjectCollection list = meta.getDynamicObjectCollection("prop_entryentity");
        int l = 0;
        for (DynamicObject metaEntry : list) {
            index = setTableColumByMeta(index, metaEntry, input, l++, deep, list.size());
            if (ApiToXmlUtil.isEntries(metaEntry.getString("data_type"))) {
                DynamicObject metaEntries = JsonSampleUtil.findMetaByDataSchema(meta, metaEntry.getString("data_schema"));
                DynamicObjectCollection entryList = metaEntries.getDynamicObjectCollection("prop_entryentity");
                int line = 0;
                for (DynamicObject entry : entryList) {
                    index = setTableColumByMeta(index, entry, input, line++, deep + 1, entryList.size());
                }
            }
        }
        return index;
    }

    /**
     * Increments index before storing it, so starting from 0 the first row gets index 1 and 1 is
     * returned for the next call. The cast to VariableImpl means every variable passed here must
     * be that implementation.
     */
    private int setTableColumByVariable(int index, Variable var, String dataType, List<Object> input, int line, int deep, int size) {
        Map<String, Object> item = new HashMap<>(5);
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + var.getName());
        index++;
        item.put("index", index);
        item.put("desc", var.getTitle());
        item.put("dataType", ApiToXmlUtil.translateType(dataType));
        item.put("isArray", ((VariableImpl) var).isArray() ? 'Y' : "");
        input.add(item);
        return index;
    }

    /**
     * Same row shape as the variable version, but isArray is always empty and name, label and type
     * come from the schema property entry.
     */
    private int setTableColumByMeta(int index, DynamicObject entry, List<Object> input, int line, int deep, int size) {
        Map<String, Object> item = new HashMap<>(5);
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + entry.getString("prop_name"));
        index++;
        item.put("index", index);
        item.put("desc", entry.getString("prop_label"));
        item.put("dataType", ApiToXmlUtil.translateType(entry.getString("data_type")));
        item.put("isArray", "");
        input.add(item);
        return index;
    }

    @Override
    protected void setOutputTable() {
        // Output variables come from the same released flow that setInputTable resolves.
        List<? extends Variable> variables = ServiceFlowParser.getFlow(ServiceFlowParser.findReleasedFlowId(api.getLong("service_flow_id"))).getOutputVariables();
        if (!api.getBoolean("asyn")) {
            List<Object> output = new ArrayList<>(variables.size());
            int index = 0;
            // In sync mode id and output take indexes 1 and 2, so the first output variable gets
            // index 3.
            index = setIdAndOutput(output, index);
            Map<String, Object> outVar = getOutputVariablesMap(variables, output, index);
            Map<String, Object> requires = new HashMap<>(2);
            // The sample id is the number 1, unlike the async sample where it is the string "1".
            requires.put("id", 1);
            requires.put("output", outVar);
            setSample(requires, "outputSample", null, false);
            info.put("output_table", output);
        } else {
            // In async mode outputSample holds only an id; the flow's output variables are
            // documented in the separate asynchronous table.
            Map<String, Object> requires = new HashMap<>(1);
            requires.put("id", 1);
            setSample(requires, "outputSample", null, false);
            setAsynOutput(variables);
        }
    }

    private void setAsynOutput(List<? extends Variable> variables) {
        // The four fixed rows take indexes 1 to 4, so the first output variable is numbered 5.
        int indek = 0;
        List<Object> asynOutput = new ArrayList<>(variables.size() + 5);
        indek = setIdAndNumberState(asynOutput, indek);
        Map<String, Object> outVar = getOutputVariablesMap(variables, asynOutput, indek);
        Map<String, Object> asynRequires = new HashMap<>(2);
        // Fixed placeholder values for the asynchronous result sample; state is always shown as
        // complete.
        asynRequires.put("id", "1");
        asynRequires.put("number", "1");
        asynRequires.put("state", "complete");
        asynRequires.put("output", outVar);
        asynRequires.put("log", "if limit>0,the log will be displayed.");
        info.put("asynurl", "/kapi/app/iscb/SFApiOutputDispatcher");
        info.put("asynOutputTable", asynOutput);
        setSample(asynRequires, "asynOutputSample", null, false);

    }

    /**
     * Writes one row per variable at deep 1 as children of the output row, with variant expansions
     * at deep 2, and collects sample values into the returned map. The advanced index stays local,
     * so no rows can follow these with continued numbering.
     */
    private Map<String, Object> getOutputVariablesMap(List<? extends Variable> variables, List<Object> output, int index) {
        Map<String, Object> outVar = new HashMap<>(variables.size());
        int line = 0;
        for (Variable var : variables) {
            String dataType = D.s(var.getType());
            index = setTableColumByVariable(index, var, dataType, output, line++, 1, variables.size());
            String defaultValue = var.getInitValue() == null ? null : ((String[]) var.getInitValue())[0];
            setSampleStruct(outVar, var, defaultValue);
            if (ApiToXmlUtil.isVariant(dataType)) {
                index = setSampleVariant(output, index, var, 2);
            }
        }
        return outVar;
    }

    /**
     * Appends the id and output header rows with localized labels and returns the starting index
     * plus 2.
     */
    private int setIdAndOutput(List<Object> output, int index) {
        Map<String, Object> it = new HashMap<>(5);
        it.put("index", ++index);
        it.put("field", "id");
        it.put("dataType", ResManager.loadKDString("长整数", "ExportServiceFlowApiToXml_0", "isc-iscb-platform-core", new Object[0]));
        it.put("isArray", "");
        it.put("desc", ResManager.loadKDString("流程实例id", "ExportServiceFlowApiToXml_1", "isc-iscb-platform-core", new Object[0]));
        output.add(it);
        Map<String, Object> it1 = new HashMap<>(5);
        it1.put("index", ++index);
        it1.put("field", "output");
        it1.put("dataType", ResManager.loadKDString("输出结构", "ExportServiceFlowApiToXml_2", "isc-iscb-platform-core", new Object[0]));
        it1.put("isArray", "");
        it1.put("desc", ResManager.loadKDString("输出参数", "ExportServiceFlowApiToXml_3", "isc-iscb-platform-core", new Object[0]));
        output.add(it1);
        return index;
    }

    /**
     * Appends id, number, state and output header rows and returns the starting index plus 4.
     */
    private int setIdAndNumberState(List<Object> output, int index) {
        Map<String, Object> it = new HashMap<>(5);
        it.put("index", ++index);
        it.put("field", "id");
        it.put("dataType", ResManager.loadKDString("长整数", "ExportServiceFlowApiToXml_0", "isc-iscb-platform-core", new Object[0]));
        it.put("isArray", "");
        it.put("desc", ResManager.loadKDString("流程实例id", "ExportServiceFlowApiToXml_1", "isc-iscb-platform-core", new Object[0]));
        output.add(it);
        Map<String, Object> it1 = new HashMap<>(5);
        it1.put("index", ++index);
        it1.put("field", "number");
        it1.put("dataType", ResManager.loadKDString("字符串", "ExportServiceFlowApiToXml_4", "isc-iscb-platform-core", new Object[0]));
        it1.put("isArray", "");
        it1.put("desc", ResManager.loadKDString("服务流程编码", "ExportServiceFlowApiToXml_5", "isc-iscb-platform-core", new Object[0]));
        output.add(it1);
        Map<String, Object> it2 = new HashMap<>(5);
        it2.put("index", ++index);
        it2.put("field", "state");
        it2.put("dataType", ResManager.loadKDString("字符串", "ExportServiceFlowApiToXml_4", "isc-iscb-platform-core", new Object[0]));
        it2.put("isArray", "");
        it2.put("desc", ResManager.loadKDString("流程状态", "ExportServiceFlowApiToXml_6", "isc-iscb-platform-core", new Object[0]));
        output.add(it2);
        Map<String, Object> it3 = new HashMap<>(5);
        it3.put("index", ++index);
        it3.put("field", "output");
        it3.put("dataType", ResManager.loadKDString("输出结构", "ExportServiceFlowApiToXml_2", "isc-iscb-platform-core", new Object[0]));
        it3.put("isArray", "");
        it3.put("desc", ResManager.loadKDString("输出参数", "ExportServiceFlowApiToXml_3", "isc-iscb-platform-core", new Object[0]));
        output.add(it3);
        return index;
    }

    /**
     * How a value is placed in the sample map, including variant handling, is decided by
     * ServiceFlowApiDocGenerator.
     */
    private void setSampleStruct(Map<String, Object> value, Variable var, String defaultValue) {
        ServiceFlowApiDocGenerator.setSampleStructByIsVariant(value, var, defaultValue);
    }

    /**
     * Left empty because input rows are built from flow variables in setInputTable.
     */
    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
    }

    /**
     * Serializes with pretty formatting and null values kept, and turns tabs into four spaces.
     * Each newline becomes a close of the current run and paragraph plus a new paragraph and run,
     * with ideographic spaces as the visible indent; meta and isInput are ignored.
     */
    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        String sample = JSON.toJSONString(requires, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", "    ");
        sample = sample.replace("\n", "</w:t></w:r>\u3000</w:p><w:p><w:r><w:t>\u3000\u3000");
        info.put(sampleName, sample);
    }
}
