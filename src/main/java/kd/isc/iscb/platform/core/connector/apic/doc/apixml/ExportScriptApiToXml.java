/*
 * Exports a script API definition into the template shared by script and external APIs by filling
 * the inherited info map. The script's metadata is looked up by the API number and supplies the
 * code, the authorization and logging flags, and the JSON samples. The input and output tables
 * come directly from the API's inputs and outputs rows, with no schema metadata, and each row
 * carries its own type and description.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;

/**
 *
 * api设计中脚本与外部导出
 *
 */
public class ExportScriptApiToXml extends AbstractExportApiToXml {

    /**
     * Looked up in a field initializer, which runs after super(api) sets api. Both setBasic and
     * setSample rely on it.
     */
    private final ScriptApiMeta smeta = ScriptApiMeta.getByNumber(api.getString("number"));

    public ExportScriptApiToXml(DynamicObject api) {
        super(api);
    }

    @Override
    protected void setBasic() {
        info.put("number", String.format(ResManager.loadKDString("编码：%s", "ExportScriptApiToXml_8", "isc-iscb-platform-core", new Object[0]), smeta.getNumber()));
        // The authorization and logging flags are shown as localized yes or no text inside a
        // localized label.
        info.put("auth_required", String.format(ResManager.loadKDString("需要授权：%s", "ExportScriptApiToXml_9", "isc-iscb-platform-core", new Object[0]), (smeta.isAuthRequired() ? ResManager.loadKDString("是", "ExportScriptApiToXml_12", "isc-iscb-platform-core", new Object[0]) : ResManager.loadKDString("否", "ExportScriptApiToXml_13", "isc-iscb-platform-core", new Object[0]))));
        info.put("record_log", String.format(ResManager.loadKDString("记录日志：%s", "ExportScriptApiToXml_10", "isc-iscb-platform-core", new Object[0]), (smeta.isRecordLog() ? ResManager.loadKDString("是", "ExportScriptApiToXml_12", "isc-iscb-platform-core", new Object[0]) : ResManager.loadKDString("否", "ExportScriptApiToXml_13", "isc-iscb-platform-core", new Object[0]))));
        info.put("description", String.format(ResManager.loadKDString("备注：%s", "ExportScriptApiToXml_11", "isc-iscb-platform-core", new Object[0]), api.getString("description")));
        info.put("title", api.getString("name"));
        // Version 2 scripts use the route path. For example, number abc gives
        // URL:/kapi/v2/iscb/route/script_abc, or URL:/kapi/app/iscb/script_abc otherwise.
        String url = ApiUtil.isVersion2Api(smeta.getDynamicObject()) ? ("URL:/kapi/v2/iscb/route/script_" + api.get("number")) : ("URL:/kapi/app/iscb/script_" + api.get("number"));
        if (smeta.isAuthRequired()) {
            // When authorization is required, a literal {{caller}} placeholder is appended for the
            // reader to replace.
            url += "?caller={{caller}}";
        }
        info.put("url", url);
        info.put("call_method", ResManager.loadKDString("调用方法：POST", "ExportScriptApiToXml_6", "isc-iscb-platform-core", new Object[0]));
        info.put("content_format", ResManager.loadKDString("内容格式：application/json; charset=UTF-8", "ExportScriptApiToXml_7", "isc-iscb-platform-core", new Object[0]));
    }

    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject row : inputs) {
            String inputField = row.getString("input_field");
            String inputDataType = row.getString("input_data_type");
            String inputDescription = row.getString("input_description");
            Boolean isArray = row.getBoolean("input_is_array");
            Boolean need = row.getBoolean("required");
            String defaultValue = row.getString("default_value");
            // Input structs also carry the array flag, required flag and default value. A repeated
            // field name replaces the earlier map entry.
            apiStruct.put(inputField, new ApiToXmlPropStruct(inputField, inputDataType, inputDescription, isArray, need, defaultValue));
            // Rows whose type isEntries flags are kept out of supplier, though they remain in the
            // structure.
            if (!ApiToXmlUtil.isEntries(inputDataType)) {
                supplier.add(row);
            }
        }
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {

        for (DynamicObject row : outputs) {
            String outputField = row.getString("output_field");
            String outputDataType = row.getString("output_data_type");
            String outputDescription = row.getString("output_description");
            Boolean isArray = row.getBoolean("output_is_array");
            // Output structs record only the name, type, description and array flag, with no
            // required flag or default value.
            apiStruct.put(outputField, new ApiToXmlPropStruct(outputField, outputDataType, outputDescription, isArray));
            if (!ApiToXmlUtil.isEntries(outputDataType)) {
                supplier.add(row);
            }
        }
    }

    @Override
    protected String getFileName() {
        return "xml/scriptAndExternalTemplete.xml";
    }

    @Override
    protected void setInputTable() {
        DynamicObjectCollection params = api.getDynamicObjectCollection("inputs");
        setTable(params, "input_field", null, ApiToXmlUtil.isInput("input_field"));
    }

    @Override
    protected void setOutputTable() {
        DynamicObjectCollection params = api.getDynamicObjectCollection("outputs");
        setTable(params, "output_field", null, ApiToXmlUtil.isInput("output_field"));
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        String sample;
        if (isInput) {
            // Samples come from the script's stored input and output definitions rather than from
            // requires or meta, which are ignored here.
            sample = CommonApiDocBuilder.getInstance().getInputParamSimpleString(smeta.getInputs());
        } else {
            sample = CommonApiDocBuilder.getInstance().getOutputParamSimpleString(smeta.getDynamicObject(), smeta.getOutputs());
        }
        // Applies the same newline-to-paragraph conversion as the schema export, so multi-line
        // JSON renders as separate Word lines.
        sample = sample.replace("\n", "</w:t></w:r>　</w:p><w:p><w:r><w:t>　　");
        info.put(sampleName, sample);
    }
}
