/*
 * Base class for trigger-API PDF generators. The constructor loads the trigger, the data-copy
 * record and its source and target metadata schemas from the trigger API record, and the add
 * methods append paragraphs and tables to the shared pdf Document in call order. setTable builds a
 * four-column field table: it asks the subclass's setApiStruct for per-field structures, fetches
 * the nested field map for the source or target metadata, and walks that map recursively through
 * setColum and setCell. The sample methods build JSON with fastjson in insertion order and print
 * it as text, and subclasses decide the section order in generatePdf.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.Const;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;

public abstract class AbstractTriggerDocGenerator implements PdfGenerator, Const {

    private static final String SUCCESS = "success";

    /**
     * 生成pdf文档
     */
    protected Document pdf;
    /**
     * trigger api
     */
    private DynamicObject triggerApi;
    /**
     * 数据交换触发器
     */
    protected DynamicObject trigger;

    protected DynamicObject dc;

    private ApiInfo apiInfo;

    protected final DynamicObject schema;

    protected final DynamicObject srcMeta;
    protected final DynamicObject tarMeta;

    /**
     * All records are loaded eagerly, so constructing a generator performs several business-data
     * reads. The data-copy record must reference both source_schema and target_schema; otherwise
     * getPkValue is called on null and construction fails with a NullPointerException.
     */
    public AbstractTriggerDocGenerator(Document pdf, DynamicObject triggerApi, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.triggerApi = triggerApi;
        trigger = BusinessDataServiceHelper.loadSingle(triggerApi.get("trigger_id"), "isc_data_copy_trigger");
        dc = BusinessDataServiceHelper.loadSingle(triggerApi.get("data_copy_id"), "isc_data_copy");
        this.apiInfo = apiInfo;
        schema = BusinessDataServiceHelper.loadSingle(triggerApi.get("data_copy_id"), "isc_data_copy");
        srcMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
        tarMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("target_schema").getPkValue(), "isc_metadata_schema");
    }

    protected void setTable(DynamicObjectCollection params, String field, boolean isInput) throws DocumentException {
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        /** 参数对应数据结构 */
        List<DynamicObject> supplier = new ArrayList<>();
        // supplier starts empty and is passed to setApiStruct before existPuts receives it, so
        // whatever setApiStruct adds is visible to existPuts; the two calls cannot be swapped.
        Map<String, ApiToXmlPropStruct> apiStruct = setApiStruct(params, isInput, supplier);
        /** 获得元数据结构 **/
        DynamicObject meta = isInput ? srcMeta : tarMeta;
        Map<String, Object> requires = ApiToXmlUtil.existPuts(meta, field, supplier);
        // The input or output caption is written only when params is non-empty, but the
        // header-only table below is added in either case.
        if (isInput && !params.isEmpty()) {
            addInputAndOutputTitle(ResManager.loadKDString("输入:","AbstractTriggerDocGenerator_0","isc-iscb-platform-core", new Object[0]));
        } else if (!isInput && !params.isEmpty()) {
            addInputAndOutputTitle(ResManager.loadKDString("输出:","AbstractTriggerDocGenerator_1","isc-iscb-platform-core", new Object[0]));
        }
        PdfPTable tableWithHeader = createTableHeader();
        setColum(tableWithHeader, font, null, requires, apiStruct, isInput, 0, 0);
        pdf.add(tableWithHeader);
    }

    /**
     * setColum looks up entries by dotted path, such as parent.child. A key in any other form is
     * simply not found, and that row falls back to metadata values.
     */
    public abstract Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier);

    /**
     * 循环嵌入表格，返回最后的序号
     */
    protected int setColum(PdfPTable table, Font font, String parent, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, boolean isInput, int index,
                           int deep) {
        // Walks requires depth-first, writing one row per entry and recursing into Map values.
        // index carries the running row number across levels and is returned so the caller
        // continues from it, while line counts siblings at this level only. Example: {a:1, b:{c:1,
        // d:1}} gives rows a=1, b=2, b.c=3, b.d=4 and returns 4.
        int line = 0;
        for (Map.Entry<String, Object> entry : requires.entrySet()) {
            // Nested keys are qualified by the parent path, so c under b is looked up as b.c.
            String key = parent == null
                    ? entry.getKey() : (parent + '.' + entry.getKey());
            // apiStruct 中没有该字段时新建一个只有名称的结构
            ApiToXmlPropStruct apiToXmlPropStruct = apiStruct.get(key) == null ? new ApiToXmlPropStruct(key, null, null) : apiStruct.get(key);
            // 关联字段设置描述
            if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(apiToXmlPropStruct.getDataType())) {
                apiToXmlPropStruct.setDesc();
            }
            // 输出值
            setCell(table, font, apiToXmlPropStruct, ++index, isInput, deep, line++, requires.size());
            if (entry.getValue() instanceof Map) {
                // ++deep passes depth+1 to the children, and the decrement right after restores it
                // so later siblings stay at this level.
                index = setColum(table, font, key, (Map<String, Object>)entry.getValue(), apiStruct, isInput, index, ++deep);
                deep--;
            }
        }
        return index;
    }

    /**
     * Writes one four-cell row: sequence, indented name, data type and description. Type and
     * description come from the structure when non-empty; otherwise they come from the metadata
     * properties data_type and prop_label of the named field, in the source metadata for input and
     * the target metadata for output.
     */
    private void setCell(PdfPTable table, Font font, ApiToXmlPropStruct prop, int index, boolean isInput, int deep, int line, int size) {
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        DynamicObject meta = isInput ? srcMeta : tarMeta;
        // The indentation depends on depth and on this row's position among its size siblings, as
        // passed in from setColum.
        addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(meta, prop.getName()), Element.ALIGN_LEFT);
        String dataType = CommonUtil.isEmpty(prop.getDataType()) ? ApiToXmlUtil.getProperty(meta, prop.getName(), "data_type") : prop.getDataType();
        addCell(table, font, dataType, Element.ALIGN_LEFT);
        String desc = CommonUtil.isEmpty(prop.getDesc()) ? ApiToXmlUtil.getProperty(meta, prop.getName(), "prop_label") : prop.getDesc();
        addCell(table, font, ApiToXmlUtil.formatDesc(desc), Element.ALIGN_LEFT);
    }

    /**
     * The basic section is always, in this order: title, URL, HTTP method, then the request-header
     * table.
     */
    protected void addBasic() throws DocumentException {
        addTitle();
        addURL();
        addMethod();
        addContentType();
    }

    protected void addTitle() throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 16.0F, Font.NORMAL);
        addText(triggerApi.getString("name"), font, Element.ALIGN_CENTER);
    }

    private void addContentType() throws DocumentException {
        addNormalText(ResManager.loadKDString("请求头部：","AbstractTriggerDocGenerator_2","isc-iscb-platform-core", new Object[0]));
        Element table = DocFileUtil.getRequestHeaderTable(12f, 12f);
        pdf.add(table);
        addNormalText("获取token详见：https://docs.example/token");
    }

    private void addMethod() throws DocumentException {
        addNormalText(apiInfo.getMethod());
    }

    private void addURL() throws DocumentException {
        String url = apiInfo.getNewUrl(triggerApi);
        // When auth_required is set, the URL gains a caller query parameter holding the literal
        // text {{caller}} for the reader to replace.
        if (triggerApi.getBoolean("auth_required")) {
            url += "?caller={{caller}}";
        }
        addNormalText(url);
    }

    protected void addNormalText(String text) throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 14.0F, Font.NORMAL);
        addText(text, font, Element.ALIGN_LEFT);
    }

    /**
     * Each text block becomes its own paragraph with 10pt spacing after it. Newlines in text break
     * lines inside the paragraph, which the multi-line JSON samples rely on.
     */
    protected void addText(String text, Font font, int align) throws DocumentException {
        Paragraph p = new Paragraph();
        p.setFont(font);
        p.add(text);
        p.setSpacingAfter(10.0F);
        p.setAlignment(align);
        pdf.add(p);
    }

    protected void addInputAndOutputTitle(String text) throws DocumentException {
        addNormalText(text);
    }

    /**
     * The relative widths for sequence, field, data type and description total 100, so each reads
     * as a percentage of the full-width table.
     */
    private static final float[] WIDTHS = new float[] { 8, 25, 35, 32 }; // 4列表格，列宽配比

    /**
     * Every table cell passes through here, so each one gets the same 0.25pt border, padding and
     * middle vertical alignment, and each covers exactly one row and one column.
     */
    protected static void addCell(PdfPTable table, Font font, String text, int align) {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidth(0.25F);
        cell.setPadding(3);
        cell.setRowspan(1);
        cell.setColspan(1);
        cell.setHorizontalAlignment(align);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(text);
        cell.setPhrase(phrase);
        table.addCell(cell);
    }

    protected static PdfPTable createTableHeader() throws DocumentException {
        PdfPTable table = new PdfPTable(4);
        table.setWidths(WIDTHS);
        table.setWidthPercentage(100);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, ResManager.loadKDString("序号","AbstractTriggerDocGenerator_3","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("字段","AbstractTriggerDocGenerator_4","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("数据类型","AbstractTriggerDocGenerator_5","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("字段描述","AbstractTriggerDocGenerator_6","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        // The header row repeats on every page the table spans.
        table.setHeaderRows(1);
        return table;
    }

    /**
     * 失败样例
     *
     */
    protected void addErrorSample() throws DocumentException {
        // setErrorByVersion fills the version-dependent error envelope first. The puts that follow
        // overwrite errorCode and message with sample values, and data is removed last so the
        // sample never shows a data field. LinkedHashMap keeps the field order in the printed
        // JSON.
        Map<String, Object> errorOutput = new LinkedHashMap<>();
        IscApiUtil.setErrorByVersion(errorOutput, triggerApi);
        errorOutput.put("errorCode", "500");
        errorOutput.put("message", ResManager.loadKDString("错误堆栈详情","AbstractTriggerDocGenerator_7","isc-iscb-platform-core", new Object[0]));
        errorOutput.remove("data");
        // fastjson's PrettyFormat indents with tabs, and these are turned into four spaces for the
        // PDF text.
        addNormalText(String.format(ResManager.loadKDString("失败样例：","AbstractTriggerDocGenerator_15","isc-iscb-platform-core", new Object[0])) + "\n"
                + JSON.toJSONString(errorOutput, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
    }

    protected void addParamInputSample() throws DocumentException {
        DynamicObjectCollection params = dc.getDynamicObjectCollection("param_entries");
        // With no parameters, the sample is just an empty pair of braces on two lines.
        if (params.isEmpty()) {
            addNormalText(String.format(ResManager.loadKDString("输入样例：{","AbstractTriggerDocGenerator_17","isc-iscb-platform-core", new Object[0])) + "\n" + String.format(ResManager.loadKDString("}","AbstractTriggerDocGenerator_18","isc-iscb-platform-core", new Object[0])));
        } else {
            Map<String, Object> map = new LinkedHashMap<>();
            for (DynamicObject item : params) {
                String name = item.getString("params_name");
                // Each parameter name maps to 1 in the sample. A repeated name keeps one key at
                // its first position.
                map.put(name, 1);
            }
            String json = JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            addNormalText(String.format(ResManager.loadKDString("输入样例：","AbstractTriggerDocGenerator_19","isc-iscb-platform-core", new Object[0])) + "\n" + json.replaceAll("\t", "    "));
        }
    }

    /**
     * 输入样例
     *
     */
    protected void addSourceObjectInputSample() throws DocumentException {
        // The data copy's required fields become a sample object built against the source schema
        // and nested under data, giving {"data": {...}}.
        Map<String, Object> requires = SQLUtil.prepareRequires(dc);
        Map<String, Object> input = new LinkedHashMap<>();
        JSONObject inputData = JsonSampleUtil.parseRequires(dc.getLong("source_schema_id"), requires);
        input.put("data", inputData);
        String inputJson = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText(String.format(ResManager.loadKDString("输入样例：","AbstractTriggerDocGenerator_19","isc-iscb-platform-core", new Object[0])) + "\n" + inputJson.replaceAll("\t", "    "));
    }

    /**
     * 输出样例
     */
    protected void addTargetExecutionOutputSample() throws DocumentException {
        Map<String, Object> output = new LinkedHashMap<>();
        // data is inserted before setOutputByVersion adds the version-specific fields, and the
        // LinkedHashMap's insertion order decides the print order.
        output.put("data", 1);
        IscApiUtil.setOutputByVersion(output, triggerApi);
        String outputJson = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText(String.format(ResManager.loadKDString("输出样例：","AbstractTriggerDocGenerator_20","isc-iscb-platform-core", new Object[0])) + "\n" + outputJson.replaceAll("\t", "    "));
    }
}
