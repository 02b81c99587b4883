/*
 * Exports a data-copy schema API definition into a Word XML document by filling the inherited info
 * map that a type-specific template later consumes. The API type (PULL, PUSH, TRANSFER or EXECUTE)
 * selects the template, where the input and output rows come from, and how the JSON samples are
 * built. The schema record and its source and target metadata are loaded once during construction
 * and shared by every later callback. Input fields are described against the source metadata and
 * output fields against the target metadata. Only PULL and TRANSFER produce an output table.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;

/**
 *
 * api设计中-桥接类导出
 *
 *
 */
public class ExportSchemaApiToXml extends AbstractExportApiToXml {

    /**
     * Read once when the object is built and used as the switch key by most callbacks; an unlisted
     * type leaves the tables and samples empty.
     */
    private final String type = api.getString("type");

    /**
     * Field initializers run after super(api) returns, so api is already set here. The constructor
     * body needs this record to be loaded before it can read the source and target schemas.
     */
    private final DynamicObject schema = BusinessDataServiceHelper.loadSingle(api.get("schema_id"), "isc_data_copy");

    /**
     * Metadata of the copy's source schema; it resolves names, data types and labels for input
     * fields and the PUSH/TRANSFER input sample.
     */
    private final DynamicObject srcMeta;//源表

    /**
     * Metadata of the copy's target schema; it resolves names, data types and labels for output
     * fields and the PULL/TRANSFER output sample.
     */
    private final DynamicObject tarMeta;//目标表

    public ExportSchemaApiToXml(DynamicObject api) {
        super(api);
        // Every schema API shares the same base path and is told apart only by its number.
        apiInfo = new ApiInfo("/kapi/app/iscb/dc", "", D.s(api.get("number")), "isc_apic_by_dc_schema");
        // 源表
        srcMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
        // 目标表
        tarMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("target_schema").getPkValue(), "isc_metadata_schema");
    }

    @Override
    protected String getFileName() {
        String fileName;
        // Each supported type maps to its own template; for example "TRANSFER" gives
        // xml/schemaTransferTemplete.xml.
        switch (api.getString("type")) {
            case "PULL":
                fileName = "xml/schemaPullTemplete.xml";
                break;
            case "PUSH":
                fileName = "xml/schemaPushTemplete.xml";
                break;
            case "TRANSFER":
                fileName = "xml/schemaTransferTemplete.xml";
                break;
            case "EXECUTE":
                fileName = "xml/schemaExecuteTemplete.xml";
                break;
            default:
                // Unlike the other callbacks, an unknown type here stops the export with a
                // localized message that names the offending type.
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的接口类型-%s", "ExportSchemaApiToXml_1", "isc-iscb-platform-core", new Object[0]), api.getString("type")));
        }
        return fileName;
    }

    @Override
    protected void setInputTable() {
        // PULL and EXECUTE take parameters as input with no metadata to resolve against, while
        // PUSH and TRANSFER take mapped source columns resolved against srcMeta.
        switch (type) {
            case "EXECUTE":
            case "PULL":
                DynamicObjectCollection params = schema.getDynamicObjectCollection("param_entries");
                setTable(params, "params_name", null, ApiToXmlUtil.isInput("params_name"));
                break;
            case "TRANSFER":
            case "PUSH":
                params = schema.getDynamicObjectCollection("mapping_entries");
                setTable(params, "mapping_src_column", srcMeta, ApiToXmlUtil.isInput("mapping_src_column"));
                break;
            default:
                // do Nothing
        }
    }

    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        switch (type) {
            case "PULL":
            case "EXECUTE":
                ExportTriggerApiToXml.setExecuteInputApiStruct(inputs, apiStruct, supplier);
                break;
            case "PUSH":
            case "TRANSFER":
                // Push-style inputs are built from the source columns, so the source metadata and
                // the schema are passed on for that lookup.
                ExportTriggerApiToXml.setPushInputApiStruct(inputs, apiStruct, supplier, srcMeta, schema);
                break;
            default:
                // do Nothing
        }
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        // PUSH and EXECUTE return no mapped data, so their output structure is left empty.
        switch (type) {
            case "PULL":
            case "TRANSFER":
                setTrOrPuOutputApiStruct(outputs, apiStruct, supplier, tarMeta);
                break;
            default:
                //do Nothing
        }
    }

    /**
     * 拉取和转换接口出参赋值
     * @param outputs
     * @param apiStruct
     * @param supplier
     * @param meta
     */
    public static void setTrOrPuOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct,
                                             List<DynamicObject> supplier, DynamicObject meta) {
        // A row is skipped when ApiToXmlUtil.hasNoMapping reports no source column for it. Rows
        // are keyed by target column, so a later row with the same target column replaces the
        // earlier entry. Its data type and label are read from the given metadata.
        for (DynamicObject row : outputs) {
            if (ApiToXmlUtil.hasNoMapping(row, "mapping_src_column")) {
                continue;
            }
            String mappingTarColumn = row.getString("mapping_tar_column");
            String dataType = ApiToXmlUtil.getProperty(meta, mappingTarColumn, "data_type");
            String tarDesc = ApiToXmlUtil.getProperty(meta, mappingTarColumn, "prop_label");
            apiStruct.put(mappingTarColumn, new ApiToXmlPropStruct(mappingTarColumn, dataType, tarDesc));
            // Rows whose type isEntries flags stay in the structure but are kept out of supplier.
            if (!ApiToXmlUtil.isEntries(dataType)) {
                supplier.add(row);
            }
        }
    }

    @Override
    protected void setOutputTable() {
        // The output table mirrors setOutputApiStruct: only PULL and TRANSFER list target columns.
        switch (type) {
            case "PULL":
            case "TRANSFER":
                DynamicObjectCollection params = schema.getDynamicObjectCollection("mapping_entries");
                setTable(params, "mapping_tar_column", tarMeta, ApiToXmlUtil.isInput("mapping_tar_column"));
                break;
            case "PUSH":
            case "EXECUTE":
                break;
            default:
                //do Nothing
        }
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        // Stays null for type and direction pairs that have no sample, and the null check below
        // passes that null into info.
        String sample = null;
        if (isInput) {
            sample = setInputSampleData(requires, meta, sample);
        } else {
            sample = setOutputSampleData(requires, meta, sample);
        }
        // Each newline closes the current WordprocessingML run and paragraph and opens a new one
        // with full-width space indentation, so the sample spans several Word lines.
        sample = sample != null ? sample.replace("\n", "</w:t></w:r>　</w:p><w:p><w:r><w:t>　　") : null;
        info.put(sampleName, sample);
    }

    private String setOutputSampleData(Map<String, Object> requires, DynamicObject meta, String sample) {
        switch (type) {
            case "PULL":
            case "TRANSFER":
                JSONObject data = JsonSampleUtil.parseRequires(meta.getLong("id"), requires);
                // The output sample is built from the target metadata named by meta's id. Tabs
                // become four spaces, and WriteMapNullValue keeps keys whose value is null.
                sample = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
                        .replace("\t", "    ");
                break;
            default:
            //do Nothing
        }
        return sample;
    }

    private String setInputSampleData(Map<String, Object> requires, DynamicObject meta, String sample) {
        switch (type) {
            case "TRANSFER":
            case "PUSH":
                // PUSH and TRANSFER send record data, so their sample is built from the schema
                // metadata.
                JSONObject data = JsonSampleUtil.parseRequires(meta.getLong("id"), requires);
                sample = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
                        .replace("\t", "    ");
                break;
            case "PULL":
            case "EXECUTE":
                // PULL and EXECUTE send only parameters, so the requires map is serialized as it
                // is, with no metadata lookup.
                sample = JSON.toJSONString(requires, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
                        .replace("\t", "    ");
                break;
            default:
            //do Nothing
        }
        return sample;
    }

    @Override
    protected void setInput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
        // Rows build up across calls: the list already stored under input_table is reused and
        // written back after each append.
        List<Object> input = (List<Object>) info.get("input_table");
        if (input == null) {
            input = new ArrayList<>(8);
        }
        Map<String, Object> item = new HashMap<>(7);
        item.put("index", index);
        // The field text is a depth prefix, then a tree connector that depends on depth, position
        // and sibling count, then the name as formatted by srcMeta.
        item.put("field", ApiToXmlUtil.getPrefix(deep)
                + ApiToXmlUtil.getTabChar(deep, line, size)
                + ApiToXmlUtil.formatName(srcMeta, prop.getName()));
        // The struct's own type wins, and srcMeta is read only when it is empty; the description
        // below follows the same rule.
        String dataType = CommonUtil.isEmpty(prop.getDataType()) ? ApiToXmlUtil.getProperty(srcMeta, prop.getName(), "data_type") : prop.getDataType();
        item.put("dataType", dataType);
        String desc = CommonUtil.isEmpty(prop.getDesc()) ? ApiToXmlUtil.getProperty(srcMeta, prop.getName(), "prop_label") : prop.getDesc();
        item.put("desc", ApiToXmlUtil.formatDesc(desc));
        input.add(item);
        info.put("input_table", input);
    }

    @Override
    protected void setOutput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
        // Same accumulation as setInput, but into output_table, with names and fallbacks resolved
        // against tarMeta.
        List<Object> output = (List<Object>) info.get("output_table");
        if (output == null) {
            output = new ArrayList<>(8);
        }
        Map<String, Object> item = new HashMap<>(7);
        item.put("index", index);
        item.put("field", ApiToXmlUtil.getPrefix(deep)
                + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(tarMeta, prop.getName()));
        String dataType = CommonUtil.isEmpty(prop.getDataType()) ? ApiToXmlUtil.getProperty(tarMeta, prop.getName(), "data_type") : prop.getDataType();
        item.put("dataType", dataType);
        String desc = CommonUtil.isEmpty(prop.getDesc()) ? ApiToXmlUtil.getProperty(tarMeta, prop.getName(), "prop_label") : prop.getDesc();
        item.put("desc", ApiToXmlUtil.formatDesc(desc));
        output.add(item);
        info.put("output_table", output);
    }
}
