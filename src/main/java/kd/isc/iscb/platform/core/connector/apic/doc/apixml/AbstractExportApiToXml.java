/*
 * Builds a Word document that describes one API. It fills the shared info map with basic data,
 * input and output parameter rows, and samples. It then merges that map into an XML template read
 * from the classpath, writes the result to a temporary file and sends it to the form view as a
 * .doc download. export runs setBasic, then the input table, then the output table, then the
 * template merge, so every entry is in info before the template is translated. Subclasses choose
 * the template name, the parameter rows that feed each table, and how samples are made.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.script.core.Reference;

public abstract class AbstractExportApiToXml extends AbstractFormPlugin implements Const {

    protected ApiInfo apiInfo;
    protected DynamicObject api;
    /**
     * Shared result of all the set* methods, exposed to the template under the name info; entries
     * build up across calls and are never cleared.
     */
    protected Map<String, Object> info = new HashMap<>(32);

    /**
     * Rejects APIs published as version 2 with a localized error before any field is set, since
     * only PDF export is offered for them.
     */
    public AbstractExportApiToXml(DynamicObject api) {
        if (ApiUtil.isVersion2Api(api)) {
            throw new IscBizException(ResManager.loadKDString("发布到开放平台2.0版本的API暂不支持导出WORD文档，如有需要可导出PDF文档。", "AbstractExportApiToXml_0", "isc-iscb-platform-core"));
        }
        this.api = api;
    }

    public void export(IFormView view) {
        String fileName = getFileName();
        export(view, fileName);
    }

    private void export(IFormView view, String filename) {
        setInfo();
        exportApiWord(view, filename);
    }

    protected void setInfo() {
        setBasic();
        setInputAndOutput();
    }

    protected void setBasic() {
        String url = apiInfo.getNewUrl(api);
        // When authorization is required, a caller placeholder query parameter is appended so
        // readers see where their caller identity goes.
        if (api.getBoolean("auth_required")) {
            url += "?caller={{caller}}";
        }
        info.put("title", api.getString("name"));
        info.put("url", url);
        info.put("call_method", apiInfo.getMethod());
        info.put("content_format", apiInfo.getContentType());
    }

    private void setInputAndOutput() {
        setInputTable();
        setOutputTable();
    }

    /**
     * 循环添加层级关系
     */
    protected int setInputColum(String prefix, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, int index, int deep) {
        int line = 0;
        for (Map.Entry<String, Object> entry : requires.entrySet()) {
            String fieldName = prefix == null ? entry.getKey() : prefix + '.' + entry.getKey();
            // Keys missing from apiStruct still get a row, with only the dotted path as name and
            // no type or description.
            ApiToXmlPropStruct apiToXmlPropStruct = apiStruct.get(fieldName) == null ? new ApiToXmlPropStruct(fieldName, null, null) : apiStruct.get(fieldName);
            // An Integer leaf whose type is a reference gets its description marked as a
            // primary-key value.
            if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(apiToXmlPropStruct.getDataType())) {
                apiToXmlPropStruct.setDesc();
            }

            index++;
            setInput(apiToXmlPropStruct, index, deep, line++, requires.size());
            if (entry.getValue() instanceof Map) {
                // The returned index carries numbering past the child rows, and deep is restored
                // afterwards so later siblings stay at this level.
                index = setInputColum(fieldName, (Map<String, Object>) entry.getValue(), apiStruct, index, ++deep);
                deep--;
            }
        }

        return index;
    }

    /**
     * Same depth-first walk and numbering as setInputColum, but emits output rows through
     * setOutput.
     */
    protected int setOutputColum(String prefix, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, int index, int deep) {
        int line = 0;
        for (Map.Entry<String, Object> entry : requires.entrySet()) {
            String fieldName = prefix == null ? entry.getKey() : prefix + '.' + entry.getKey();
            ApiToXmlPropStruct apiToXmlPropStruct = apiStruct.get(fieldName) == null ? new ApiToXmlPropStruct(fieldName, null, null) : apiStruct.get(fieldName);
            if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(apiToXmlPropStruct.getDataType())) {
                apiToXmlPropStruct.setDesc();
            }

            index++;
            setOutput(apiToXmlPropStruct, index, deep, line++, requires.size());
            if (entry.getValue() instanceof Map) {
                index = setOutputColum(fieldName, (Map<String, Object>) entry.getValue(), apiStruct, index, ++deep);
                deep--;
            }
        }

        return index;
    }

    protected void setInput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
        // The list is created on the first row and stored back into info on each call.
        List<Object> input = (List<Object>) info.get("input_table");
        if (input == null) {
            input = new ArrayList<>(8);
        }

        Map<String, Object> item = new HashMap<>(7);
        item.put("index", index);
        // Indentation and branch characters come from the depth and from the row's place among its
        // siblings.
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(null, prop.getName()));
        item.put("dataType", ApiToXmlUtil.translateType(prop.getDataType()));
        item.put("desc", ApiToXmlUtil.formatDesc(prop.getDesc()));
        item.put("isArray", prop.isTrueOne() ? ResManager.loadKDString("是", "AbstractExportApiToXml_1", "isc-iscb-platform-core") : ResManager.loadKDString("否", "AbstractExportApiToXml_2", "isc-iscb-platform-core"));
        item.put("need", prop.isTrueTwo() ? ResManager.loadKDString("是", "AbstractExportApiToXml_1", "isc-iscb-platform-core") : ResManager.loadKDString("否", "AbstractExportApiToXml_2", "isc-iscb-platform-core"));
        // Only input rows carry a required flag and a default value; output rows leave both out.
        item.put("defaultValue", prop.getFlexFour());

        input.add(item);
        info.put("input_table", input);
    }

    protected void setOutput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
        List<Object> output = (List<Object>) info.get("output_table");
        if (output == null) {
            output = new ArrayList<>(8);
        }

        Map<String, Object> item = new HashMap<>(7);
        item.put("index", index);
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(null, prop.getName()));
        item.put("dataType", ApiToXmlUtil.translateType(prop.getDataType()));
        item.put("desc", ApiToXmlUtil.formatDesc(prop.getDesc()));
        item.put("isArray", prop.isTrueOne() ? ResManager.loadKDString("是", "AbstractExportApiToXml_1", "isc-iscb-platform-core") : ResManager.loadKDString("否", "AbstractExportApiToXml_2", "isc-iscb-platform-core"));

        output.add(item);
        info.put("output_table", output);
    }


    protected void setTable(DynamicObjectCollection params, String field, DynamicObject meta, boolean isInput) {
        List<DynamicObject> supplier = new ArrayList<>();
        // setApiStruct must run first because it fills supplier, which existPuts then uses with
        // meta and the field name to build the nested key map.
        Map<String, ApiToXmlPropStruct> apiStruct = setApiStruct(params, isInput, supplier);
        Map<String, Object> requires = ApiToXmlUtil.existPuts(meta, field, supplier);

        // 添加层级关系
        if (isInput) {
            setInputColum(null, requires, apiStruct, 0, 0);
            setSample(requires, "inputSample", meta, isInput);
        } else {
            setOutputColum(null, requires, apiStruct, 0, 0);
            setSample(requires, "outputSample", meta, isInput);
        }
    }

    private Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        if (isInput) {
            setInputApiStruct(puts, apiStruct, supplier);
        } else {
            setOutputApiStruct(puts, apiStruct, supplier);
        }

        return apiStruct;
    }

    private void exportApiWord(IFormView view, String fileName) {
        File file = getWordFile(fileName);
        // The generated content is downloaded under a .doc name derived from the API.
        ExportAndImportFormUtil.download(view, file.getAbsolutePath(), ExportAndImportFormUtil.getDownloadFileName(api) + ".doc");
    }

    private File getWordFile(String fileName) {
        String xml = readXml(fileName);
        HashMap<String, Object> ctx = new HashMap<String, Object>(1);
        // The template can reach only the placeholder info, which is bound to the filled map at
        // translate time.
        ctx.put("info", Reference.create("info"));
        Format format = Format.parse(xml, ctx);
        Map<String, Object> data = new HashMap<>(1);
        data.put("info", info);
        String result = format.translate(data);

        return outputXml(result);
    }

    private String readXml(String fileName) {
        // The name is resolved against the classpath, and a missing resource raises an error
        // rather than giving an empty document.
        InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            throw new IscBizException(ResManager.loadKDString("未找到资源文件！", "AbstractExportApiToXml_3", "isc-iscb-platform-core"));
        }
        String xml;
        try {
            xml = FileUtil.read(in);
        } finally {
            // The stream is closed even when reading fails.
            DbUtil.close(in);
        }
        return xml;
    }

    private File outputXml(String content) {
        File file = DocFileUtil.newTempXmlFile();

        OutputStream out = null;
        try {
            out = Files.newOutputStream(file.toPath());
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return file;

        } catch (IOException e) {
            // Write failures are rethrown as an output-writer error, and the stream is closed in
            // finally in every case.
            throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);

        } finally {
            DbUtil.close(out);
        }
    }

    /**
     * Classpath path of the XML template.
     */
    protected abstract String getFileName();

    protected abstract void setInputTable();

    protected abstract void setOutputTable();

    /**
     * Fills apiStruct keyed by field path and adds to supplier the rows used to build the nested
     * key map.
     */
    protected abstract void setInputApiStruct(DynamicObjectCollection puts, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier);

    protected abstract void setOutputApiStruct(DynamicObjectCollection puts, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier);

    /**
     * Stores a sample under sampleName in info.
     */
    protected abstract void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput);

}
