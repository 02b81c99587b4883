/*
 * Exports an external API's document. Basic data and samples come from the ExternalApiMeta looked
 * up by the API's number, and parameter rows come from the inputs and outputs collections of the
 * API object. It fills the basic section itself instead of using the base class's URL source. It
 * builds both parameter tables through the base setTable without a meta object.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;

public class ExportExternalApiToXml extends AbstractExportApiToXml {

    private final ExternalApiMeta smeta;

    public ExportExternalApiToXml(DynamicObject api) {
        super(api);
        // Runs after the base constructor, so version 2 APIs are rejected before the meta lookup.
        smeta = ExternalApiMeta.getByNumber(api.getString("number"));
    }

    @Override
    protected void setBasic() {
        info.put("number", String.format(ResManager.loadKDString("编码：%s", "ExportExternalApiToXml_8", "isc-iscb-platform-core"), smeta.getNumber()));
        info.put("auth_required", String.format(ResManager.loadKDString("需要授权：%s", "ExportExternalApiToXml_9", "isc-iscb-platform-core"), smeta.isAuthRequired() ? ResManager.loadKDString("是", "ExportExternalApiToXml_12", "isc-iscb-platform-core") : ResManager.loadKDString("否", "ExportExternalApiToXml_13", "isc-iscb-platform-core")));
        info.put("record_log", String.format(ResManager.loadKDString("记录日志：%s", "ExportExternalApiToXml_10", "isc-iscb-platform-core"), smeta.isRecordLog() ? ResManager.loadKDString("是", "ExportExternalApiToXml_12", "isc-iscb-platform-core") : ResManager.loadKDString("否", "ExportExternalApiToXml_13", "isc-iscb-platform-core")));
        info.put("description", String.format(ResManager.loadKDString("备注：%s", "ExportExternalApiToXml_11", "isc-iscb-platform-core"), api.getString("description")));
        info.put("title", api.getString("name"));
        String apiNumber = api.getString("number");
        String url;
        // The URL path depends on the API version. Example: number abc, not version 2 and with
        // authorization required, gives URL:/kapi/app/iscb/ex_abc?caller={{caller}}.
        if (ApiUtil.isVersion2Api(smeta.getDynamicObject())) {
            url = "URL:/kapi/v2/iscb/route/ex_" + apiNumber;
        } else {
            url = "URL:/kapi/app/iscb/ex_" + apiNumber;
        }
        if (smeta.isAuthRequired()) {
            url += "?caller={{caller}}";
        }
        info.put("url", url);
        // Method and content type are fixed to POST and JSON for every external API.
        info.put("call_method", ResManager.loadKDString("调用方法：POST", "ExportExternalApiToXml_6", "isc-iscb-platform-core"));
        info.put("content_format", ResManager.loadKDString("内容格式：application/json; charset=UTF-8", "ExportExternalApiToXml_7", "isc-iscb-platform-core"));
    }

    @Override
    protected void setInputApiStruct(DynamicObjectCollection puts, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject it : puts) {
            String inputField = it.getString("input_field");
            String inputDataType = it.getString("input_data_type");
            String inputDescription = it.getString("input_description");
            Boolean isArray = it.getBoolean("input_is_array");
            Boolean need = it.getBoolean("required");
            String defaultValue = it.getString("default_value");

            // A later row with the same field path overwrites an earlier one.
            apiStruct.put(inputField, new ApiToXmlPropStruct(
                    inputField,
                    inputDataType,
                    inputDescription,
                    isArray,
                    need,
                    defaultValue));

            // Rows whose type is not an entries type go to supplier for building the key map.
            if (!ApiToXmlUtil.isEntries(inputDataType)) {
                supplier.add(it);
            }
        }
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection puts, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject it : puts) {
            String outputField = it.getString("output_field");
            String outputDataType = it.getString("output_data_type");
            String outputDescription = it.getString("output_description");
            Boolean isArray = it.getBoolean("output_is_array");

            // Output rows have no required flag or default value, so both stay unset.
            apiStruct.put(outputField, new ApiToXmlPropStruct(
                    outputField,
                    outputDataType,
                    outputDescription,
                    isArray));

            if (!ApiToXmlUtil.isEntries(outputDataType)) {
                supplier.add(it);
            }
        }
    }

    @Override
    protected String getFileName() {
        return "xml/scriptAndExternalTemplete.xml";
    }


    @Override
    protected void setInputTable() {
        DynamicObjectCollection params;
        params = api.getDynamicObjectCollection("inputs");
        // No meta object is passed. The input flag comes from ApiToXmlUtil.isInput on the field
        // name and selects both the column builder and the sample key.
        setTable(params, "input_field", null, ApiToXmlUtil.isInput("input_field"));
    }

    @Override
    protected void setOutputTable() {
        DynamicObjectCollection params;
        params = api.getDynamicObjectCollection("outputs");
        setTable(params, "output_field", null, ApiToXmlUtil.isInput("output_field"));
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        // requires and meta are not used; the sample is built from the meta's own parameter lists.
        String sample;
        if (isInput) {
            sample = CommonApiDocBuilder.getInstance().getInputParamSimpleString(smeta.getInputs());
        } else {
            sample = CommonApiDocBuilder.getInstance().getOutputParamSimpleString(smeta.getDynamicObject(), smeta.getOutputs());
        }
        // Each newline closes the current Word text run and paragraph and opens a new one that
        // starts with full-width spaces, so sample lines appear as separate indented paragraphs. A
        // null sample is stored as null.
        sample = sample != null ? sample.replace("\n", "</w:t></w:r>　</w:p><w:p><w:r><w:t>　　") : null;
        info.put(sampleName, sample);
    }

}
