/*
 * Builds the PDF document for one data-copy API, appending every paragraph and table to the shared
 * pdf Document, so the page order is the order in which a subclass calls these helpers. The
 * constructor loads the data-copy record named by the schema API's "schema_id", then loads that
 * record's source and target metadata schemas. Subclasses typically call addBasic for the title,
 * URL, method and request header, then setTable for parameter tables, then the sample helpers.
 * setTable relies on the subclass's setApiStruct for field details and walks nested fields through
 * setColum and setCell, while the samples are serialized to pretty-printed JSON.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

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
import java.util.Collections;
import java.util.HashMap;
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
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;

/**
 * description：生成结构化数据复制API文档的抽象类
 */
public abstract class AbstractDocGenerator implements PdfGenerator, Const {

    /**
     * Keys of the JSON response samples; addErrorSample overwrites errorCode and message and
     * removes data.
     */
    private static final String PROP_MESSAGE = "message";
    private static final String PROP_ERROR_CODE = "errorCode";
    private static final String PROP_DATA = "data";
    private static final String PROP_SUCCESS = "success";
    protected Document pdf;
    private DynamicObject schemaApi;
    protected DynamicObject dc;
    private ApiInfo apiInfo;
    /**
     * Relative widths of the four parameter-table columns (index, field, data type, description);
     * they sum to 100.
     */
    private static final float[] WIDTHS = {8, 25, 35, 32};
    /**
     * Metadata schema of the data copy's source; setTable and setCell use it for input parameters.
     */
    protected final DynamicObject srcMeta;
    /**
     * Metadata schema of the data copy's target, used for output parameters.
     */
    protected final DynamicObject tarMeta;

    public AbstractDocGenerator(Document pdf, DynamicObject schemaApi, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.schemaApi = schemaApi;
        // dc has to be loaded first, because both metadata lookups below read its source_schema
        // and target_schema references.
        this.dc = BusinessDataServiceHelper.loadSingle(schemaApi.get("schema_id"), "isc_data_copy");
        this.apiInfo = apiInfo;
        this.srcMeta = BusinessDataServiceHelper.loadSingle(this.dc.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
        this.tarMeta = BusinessDataServiceHelper.loadSingle(this.dc.getDynamicObject("target_schema").getPkValue(), "isc_metadata_schema");
    }


    /**
     * description:插入公用的内容
     */
    protected void addBasic() throws DocumentException {
        // The order of these calls is the order of the sections in the PDF.
        addTitle();
        addURL();
        addMethod();
        addContentType();
    }

    /**
     * description:添加标题
     *
     */
    protected void addTitle() throws DocumentException {
        // The title uses 16-point text, larger than the 14-point body text that addNormalText
        // writes.
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 16, Font.NORMAL);
        addText(schemaApi.getString("name"), font, Element.ALIGN_CENTER);
    }

    /**
     * description:添加 请求头部
     *
     */
    private void addContentType() throws DocumentException {
        addNormalText((ResManager.loadKDString("请求头部：", "AbstractDocGenerator_0", "isc-iscb-platform-core", new Object[0])));
        // The request-header table is built by DocFileUtil and added unchanged.
        Element table = DocFileUtil.getRequestHeaderTable(12, 12);
        pdf.add(table);
        addNormalText("获取token详见：https://developer.example/index/docsNew/token-guide");
    }

    /**
     * description:添加方法
     */
    private void addMethod() throws DocumentException {
        addNormalText(apiInfo.getMethod());
    }

    /**
     * description:添加URL
     *
     */
    private void addURL() throws DocumentException {
        // When the schema API requires authentication, a caller query placeholder is appended to
        // the URL.
        String url = apiInfo.getNewUrl(schemaApi);
        if (schemaApi.getBoolean("auth_required")) {
            url += "?caller={{caller}}";
        }
        addNormalText(url);
    }


    /**
     * description:添加普通文本
     *
     */
    protected void addNormalText(String text) throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 14, Font.NORMAL);
        addText(text, font, Element.ALIGN_LEFT);
    }

    /**
     * Each call adds its own paragraph, with 10 points of space after it.
     */
    protected void addText(String text, Font font, int align) throws DocumentException {
        Paragraph p = new Paragraph();
        p.setFont(font);
        p.add(text);
        p.setSpacingAfter(10f);
        p.setAlignment(align);
        pdf.add(p);
    }

    /**
     * description:添加输入输出的标题
     *
     */
    protected void addInputAndOutputTitle(String text) throws DocumentException {
        addNormalText(text);
    }

    /**
     * description:添加输入或输出参数表格
     *
     */
    protected void setTable(DynamicObjectCollection params, String field, boolean isInput) throws DocumentException {
        // supplier starts empty and is filled by the subclass's setApiStruct; existPuts only reads
        // it afterwards, so these two calls must stay in this order.
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        List<DynamicObject> supplier = new ArrayList<>();
        Map<String, ApiToXmlPropStruct> apiStruct = setApiStruct(params, isInput, supplier);
        DynamicObject meta = isInput ? srcMeta : tarMeta;
        Map<String, Object> requires = ApiToXmlUtil.existPuts(meta, field, supplier);
        // The title is shown only when there are parameters, but the header table is added in
        // every case, even with no rows.
        if (isInput && !params.isEmpty()) {
            addInputAndOutputTitle(ResManager.loadKDString("输入:", "AbstractDocGenerator_1", "isc-iscb-platform-core", new Object[0]));
        } else if (!isInput && !params.isEmpty()) {
            addInputAndOutputTitle(ResManager.loadKDString("输出:", "AbstractDocGenerator_2", "isc-iscb-platform-core", new Object[0]));
        }
        PdfPTable tableWithHeader = createTableHeader();
        // The walk starts at the top level with no parent name, row number 0 and depth 0.
        setColum(tableWithHeader, font, null, requires, apiStruct, isInput, 0, 0);
        pdf.add(tableWithHeader);
    }

    public abstract Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection params, boolean isInput, List<DynamicObject> supplier);


    /**
     * Walks the field tree depth-first and adds one row per field, numbered with a counter that
     * keeps running through nested levels. It returns the last number used. For example, requires
     * {a, b:{c, d}} gives a=1, b=2, b.c=3 and b.d=4, and returns 4. line is the field's position
     * within its own level and goes to setCell together with the level size.
     */
    protected int setColum(PdfPTable table, Font font, String parentName, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, boolean isInput, int index, int deep) {
        int line = 0;
        for (Map.Entry<String, Object> entry : requires.entrySet()) {
            // 字段名称,拼接代表全层级字段名称
            String fullName = parentName == null ? entry.getKey() : parentName + '.' + entry.getKey();
            // 输出中可能仅拼在参数（而字段可能为嵌套字段），需为其设置默认描述等字段
            ApiToXmlPropStruct apiToXmlPropStruct = apiStruct.get(fullName) == null ? new ApiToXmlPropStruct(fullName, null, null) : apiStruct.get(fullName);
            if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef((apiToXmlPropStruct.getDataType()))) {
                apiToXmlPropStruct.setDesc();
            }
            // The counter goes up before the row is written, so numbering starts at 1.
            index++;
            setCell(table, font, apiToXmlPropStruct, index, isInput, deep, line++, requires.size());
            //如果仍有嵌套字段，则递归进入
            if (entry.getValue() instanceof Map) {
                // The recursion returns the last number it used, so the next sibling carries on
                // from it; deep is restored after the call so siblings stay at their own depth.
                index = setColum(table, font, fullName, (Map<String, Object>) entry.getValue(), apiStruct, isInput, index, ++deep);
                deep--;
            }
        }
        return index;
    }

    /**
     * Writes the four cells of one row in the order of the header columns.
     */
    private void setCell(PdfPTable table, Font font, ApiToXmlPropStruct prop, int index, boolean isInput, int deep, int line, int size) {
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);

        DynamicObject meta = isInput ? srcMeta : tarMeta;

        // The prefix and tab characters come from the depth and from the field's position in its
        // level, which shows nesting in the field column.
        addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(meta, prop.getName()), Element.ALIGN_LEFT);

        // The data type comes from the struct when it has one; otherwise the metadata's
        // "data_type" property of the field is used.
        String dataType = CommonUtil.isEmpty(prop.getDataType()) ? ApiToXmlUtil.getProperty(meta, prop.getName(), "data_type") : prop.getDataType();
        addCell(table, font, dataType, Element.ALIGN_LEFT);

        // The description likewise falls back to the metadata's "prop_label" property.
        String desc = CommonUtil.isEmpty(prop.getDesc()) ? ApiToXmlUtil.getProperty(meta, prop.getName(), "prop_label") : prop.getDesc();
        addCell(table, font, ApiToXmlUtil.formatDesc(desc), Element.ALIGN_LEFT);
    }


    /**
     * Every cell spans one row and one column, with a 0.25 border, 3-point padding and vertical
     * centering.
     */
    protected static void addCell(PdfPTable table, Font font, String text, int align) {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidth(0.25f);
        cell.setPadding(3f);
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
        // The table fills the full page width, and setHeaderRows(1) makes the bold header row
        // repeat on each page the table runs onto.
        PdfPTable table = new PdfPTable(4);
        table.setWidths(WIDTHS);
        table.setWidthPercentage(100f);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, ResManager.loadKDString("序号", "AbstractDocGenerator_3", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("字段", "AbstractDocGenerator_4", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("数据类型", "AbstractDocGenerator_5", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("字段描述", "AbstractDocGenerator_6", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        table.setHeaderRows(1);
        return table;
    }

    /**
     * description:添加错误堆栈示例
     *
     */
    protected void addErrorSample() throws DocumentException {
        // A LinkedHashMap keeps the sample's keys in insertion order when they are serialized.
        Map<String, Object> errorOutput = new LinkedHashMap<>();
        // Version-specific error fields are filled in first; errorCode and message are then
        // replaced with sample values, and data is removed so that the failure sample has no data
        // key.
        IscApiUtil.setErrorByVersion(errorOutput, schemaApi);
        errorOutput.put(PROP_ERROR_CODE, "500");
        errorOutput.put(PROP_MESSAGE, ResManager.loadKDString("错误堆栈详情", "AbstractDocGenerator_7", "isc-iscb-platform-core", new Object[0]));
        errorOutput.remove(PROP_DATA);
        addNormalText(String.format(ResManager.loadKDString("失败样例：", "AbstractDocGenerator_15", "isc-iscb-platform-core", new Object[0]))
                + "\n"
                + JSON.toJSONString(errorOutput, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
    }

    /**
     * description:添加入参样例
     *
     */
    protected void addParamInputSample() throws DocumentException {
        DynamicObjectCollection params = dc.getDynamicObjectCollection("param_entries");
        // With no parameter entries, the sample is an empty object, printed as an opening brace
        // and a closing brace on separate lines.
        if (params.isEmpty()) {
            addNormalText(String.format(ResManager.loadKDString("输入样例：{", "AbstractDocGenerator_17", "isc-iscb-platform-core", new Object[0]))
                    + "\n"
                    + ResManager.loadKDString("}", "AbstractDocGenerator_18", "isc-iscb-platform-core", new Object[0]));
        } else {
            Map<String, Object> map = new LinkedHashMap<>();
            for (DynamicObject item : params) {
                String name = item.getString("params_name");
                // Each parameter name is given the placeholder value 1. Duplicate names end up as
                // a single key.
                map.put(name, 1);
            }
            String s = JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            addNormalText(String.format(ResManager.loadKDString("输入样例：", "AbstractDocGenerator_19", "isc-iscb-platform-core", new Object[0])) + "\n" + s.replaceAll("\t", "    "));
        }
    }


    /**
     * description:添加来源对象入参样例
     */
    protected void addSourceObjectInputSample() throws DocumentException {
        Map<String, Object> requires = SQLUtil.prepareRequires(dc);
        Map<String, Object> input = new LinkedHashMap<>();
        // Sample values are built from the source schema and the prepared required fields, then
        // placed under a "data" key.
        JSONObject inputData = JsonSampleUtil.parseRequires(this.dc.getLong("source_schema_id"), requires);
        input.put("data", inputData);
        String inputJson = JSON.toJSONString(input, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue);
        addNormalText(String.format(ResManager.loadKDString("输入样例：", "AbstractDocGenerator_19", "isc-iscb-platform-core", new Object[0])) + "\n" +
                inputJson.replaceAll("\t", "    "));
    }

    /**
     * description:添加目标对象返回样例
     */
    protected void addTargetObjectOutputSample() throws DocumentException {
        Map<String, Object> target = SQLUtil.prepareTargetFields(dc);
        JSONObject data = JsonSampleUtil.parseRequires(this.dc.getLong("target_schema_id"), target);
        Map<String, Object> response = new LinkedHashMap<>();
        // The target sample is wrapped in a one-element list before the version-specific output
        // fields are added around it.
        response.put(PROP_DATA, Collections.singletonList(data));
        IscApiUtil.setOutputByVersion(response, schemaApi);
        String s = JSON.toJSONString(response, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText(String.format(ResManager.loadKDString("输出样例：", "AbstractDocGenerator_20", "isc-iscb-platform-core", new Object[0])) + "\n" + s.replaceAll("\t", "    "));
    }

    /**
     * description:添加目标执行返回样例
     */
    protected void addTargetExecutionOutputSample() throws DocumentException {
        Map<String, Object> output = new LinkedHashMap<>();
        Map<String, Object> response = new HashMap<>();
        // These are fixed placeholder values for one execution result row; the keys match the
        // output table of the execute generator.
        response.put("id", 1);
        response.put("type", "UPDATE");
        response.put("errorMessage", "null");
        output.put(PROP_DATA, Collections.singletonList(response));
        IscApiUtil.setOutputByVersion(output, schemaApi);
        String outputJson = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText(String.format(ResManager.loadKDString("输出样例：", "AbstractDocGenerator_20", "isc-iscb-platform-core", new Object[0])) + "\n" + outputJson.replaceAll("\t", "    "));
    }


}
