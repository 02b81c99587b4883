/*
 * Builds the Word XML document data for a data-copy trigger API of execution type PUSH or EXECUTE.
 * The constructor loads the data copy record and its source metadata schema once, and the type
 * then selects the template, the input entries, the struct builder and the sample format. PUSH
 * inputs come from mapping source columns, resolved against the source schema or an aliased
 * schema; EXECUTE inputs come from declared parameter entries. No output table or output structure
 * is produced.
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
 * APIC触发器接口配置XML生成工具类
 * 支持的类型 : PUSH、EXECUTE
 */
public class ExportTriggerApiToXml extends AbstractExportApiToXml {
    /**
     * Execution type read once at construction; the switches below branch on it.
     */
    private final String type;
    /**
     * The data copy record the trigger belongs to.
     */
    private final DynamicObject schema;
    /**
     * The data copy's source metadata schema, used to resolve field names, types and labels.
     */
    private final DynamicObject meta;

    public ExportTriggerApiToXml(DynamicObject api) {
        super(api);
        apiInfo = new ApiInfo("/kapi/app/iscb/trigger", "", D.s(api.get("number")), "isc_apic_by_dc_trigger");
        type = api.getString("execution_type");
        // Both records are loaded in the constructor, so every later hook can rely on schema and
        // meta being present.
        schema = BusinessDataServiceHelper.loadSingle(api.get("data_copy_id"), "isc_data_copy");
        meta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
    }

    @Override
    protected String getFileName() {
        String fileName;
        // Reads execution_type from the api again; any value other than PUSH or EXECUTE throws
        // UnsupportedOperationException with a localized message, and a null value makes the
        // String switch throw NullPointerException.
        switch (api.getString("execution_type")) {
            case "PUSH":
                fileName = "xml/triggerPushTemplete.xml";
                break;
            case "EXECUTE":
                fileName = "xml/triggerExecuteTemplete.xml";
                break;
            default:
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的接口类型-%s", "ExportTriggerApiToXml_1", "isc-iscb-platform-core", new Object[0]), api.getString("execution_type")));
        }
        return fileName;
    }

    @Override
    protected void setInputTable() {
        // Unknown types add no input rows here instead of throwing.
        switch (type) {
            case "PUSH":
                DynamicObjectCollection params = schema.getDynamicObjectCollection("mapping_entries");
                // PUSH passes the source schema so mapped column names resolve against it; EXECUTE
                // passes null and relies on declared parameter types.
                setTable(params, "mapping_src_column", meta, ApiToXmlUtil.isInput("mapping_src_column"));
                break;
            case "EXECUTE":
                params = schema.getDynamicObjectCollection("param_entries");
                setTable(params, "params_name", null, ApiToXmlUtil.isInput("params_name"));
                break;
            default:
        }
    }

    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        switch (type) {
            case "EXECUTE":
                setExecuteInputApiStruct(inputs, apiStruct, supplier);
                break;
            case "PUSH":
                setPushInputApiStruct(inputs, apiStruct, supplier, meta, schema);
                break;
            default:
        }
    }

    /**
     * Entries with an empty source column are skipped. A column like "ab.name" whose prefix "ab"
     * is a listed alias is looked up as "name" in that alias's schema; otherwise the whole column
     * is looked up in meta. The full column stays the struct key in both cases.
     */
    public static void setPushInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier, DynamicObject meta, DynamicObject schema) {
        for (DynamicObject it : inputs) {
            String mappingSrcColumn = it.getString("mapping_src_column");
            if (mappingSrcColumn.isEmpty()) {
                continue;
            }
            List<String> alias = ApiToXmlUtil.getAlias(schema);
            int i = mappingSrcColumn.indexOf('.');
            String dataType;
            if (!alias.isEmpty() && i > 0 && alias.contains(mappingSrcColumn.substring(0, i))) {
                DynamicObject smeta = ApiToXmlUtil.getMetaByAlias(schema, mappingSrcColumn.substring(0, i));
                dataType = ApiToXmlUtil.getProperty(smeta, mappingSrcColumn.substring(i + 1), "data_type");
                String srcDesc = ApiToXmlUtil.getProperty(smeta, mappingSrcColumn.substring(i + 1), "prop_label");
                apiStruct.put(mappingSrcColumn, new ApiToXmlPropStruct(mappingSrcColumn, dataType, srcDesc));
            } else {
                dataType = ApiToXmlUtil.getProperty(meta, mappingSrcColumn, "data_type");
                String srcDesc = ApiToXmlUtil.getProperty(meta, mappingSrcColumn, "prop_label");
                apiStruct.put(mappingSrcColumn, new ApiToXmlPropStruct(mappingSrcColumn, dataType, srcDesc));
            }
            // Only non-entries inputs go to supplier; entries-type columns are recorded in
            // apiStruct alone.
            if (!ApiToXmlUtil.isEntries(dataType))
                supplier.add(it);
        }
    }

    /**
     * Uses each parameter's declared type and label directly; a later entry with the same name
     * replaces the earlier struct while supplier keeps both.
     */
    public static void setExecuteInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject it : inputs) {
            String paramsName = it.getString("params_name");
            String paramsDataType = it.getString("params_data_type");
            String paramsLabel = it.getString("params_label");
            apiStruct.put(paramsName, new ApiToXmlPropStruct(paramsName, paramsDataType, paramsLabel));
            if (!ApiToXmlUtil.isEntries(paramsDataType))
                supplier.add(it);
        }
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        // Samples are only built for input; any other call stores null under sampleName.
        String sample = null;
        if (isInput) {
            switch (type) {
                case "PUSH":
                    // PUSH turns the flat requires map into a JSON object through the metadata
                    // schema id, using the meta passed in rather than the field.
                    JSONObject data = JsonSampleUtil.parseRequires(meta.getLong("id"), requires);
                    sample = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", "    ");
                    break;
                case "EXECUTE":
                    sample = JSON.toJSONString(requires, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", "    ");
                    break;
                default:
                    break;
            }
        }
        // Same newline-to-paragraph markup as the service-flow export, skipped when no sample was
        // built.
        sample = (sample != null) ? sample.replace("\n", "</w:t></w:r>\u3000</w:p><w:p><w:r><w:t>\u3000\u3000") : null;
        info.put(sampleName, sample);
    }

    @Override
    protected void setInput(ApiToXmlPropStruct it, int ik, int deep, int line, int size) {
        List<Object> input = (List) this.info.get("input_table");
        if (input == null)
            input = new ArrayList<>(8);
        Map<String, Object> item = new HashMap<>(7);
        item.put("index", ik);
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(this.meta, it.getName()));
        String dataType = (CommonUtil.isEmpty(it.getDataType())) ? ApiToXmlUtil.getProperty(this.meta, it.getName(), "data_type") : it.getDataType();
        item.put("dataType", dataType);
        String desc = (CommonUtil.isEmpty(it.getDesc())) ? ApiToXmlUtil.getProperty(this.meta, it.getName(), "prop_label") : it.getDesc();
        item.put("desc", ApiToXmlUtil.formatDesc(desc));
        input.add(item);
        this.info.put("input_table", input);
    }

    /**
     * Trigger documents have no output table, so this hook adds nothing.
     */
    @Override
    protected void setOutputTable() {
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
    }
}
