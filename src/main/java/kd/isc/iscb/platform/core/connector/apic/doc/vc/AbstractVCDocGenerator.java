/*
 * Shared base for PDF documents that describe value conversion rule APIs. The constructor stores
 * the PDF, the API configuration and the ApiInfo, then loads the referenced rule record.
 * Subclasses implement generatePdf and call addBasic first, which writes the title, URL, method
 * and request header block in that order. They then add their own tables through addCell and
 * finish with the JSON samples. Every text block goes through addText, which appends a paragraph
 * to the pdf immediately, so the order of calls is the order of content in the PDF.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.vc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;

/**
 *
 * 值转换规则PDF doc生成
 */
public abstract class AbstractVCDocGenerator implements PdfGenerator {

    private static final String SUCCESS = "success";

    /**
     * pdf内容元素载体
     */
    protected Document pdf;
    /**
     * 值转换规则API配置对象
     */
    protected DynamicObject vcApi;
    /**
     * 规则配置对象数据包
     */
    protected DynamicObject vc;
    /**
     * 接口地址与请求方式信息
     */
    private ApiInfo apiInfo;

    public AbstractVCDocGenerator(Document pdf, DynamicObject vcApi, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.vcApi = vcApi;
        this.apiInfo = apiInfo;
        // The rule record of type "isc_value_conver_rule" is looked up by the id under
        // "value_conver_rule.id" when the generator is built, so each construction performs a data
        // service load.
        this.vc = BusinessDataServiceHelper.loadSingle(vcApi.get("value_conver_rule.id"), "isc_value_conver_rule");
    }

    /**
     * 标题、请求地址、请求方式、请求头部
     */
    protected void addBasic() throws DocumentException {
        addTitle();
        addURL();
        addMethod();
        addContentType();
    }

    /**
     * 块1 - title
     */
    protected void addTitle() throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        // Titles use 16 pt centred text, while addNormalText uses 14 pt left-aligned text.
        Font font = new Font(baseFont, 16, Font.NORMAL);
        addText(vcApi.getString("name"), font, Paragraph.ALIGN_CENTER);
    }

    /**
     * 请求头部
     */
    private void addContentType() throws DocumentException {
        addNormalText(ResManager.loadKDString("请求头部：", "AbstractVCDocGenerator_0", "isc-iscb-platform-core"));
        pdf.add(DocFileUtil.getRequestHeaderTable(12, 12));
        addNormalText("获取token详见：https://developer.example/docs/token");
    }

    private void addMethod() throws DocumentException {
        addNormalText(apiInfo.getMethod());
    }

    /**
     * 请求地址
     */
    private void addURL() throws DocumentException {
        String url = apiInfo.getNewUrl(vcApi);
        // When auth_required is true, a caller placeholder query is appended, so "/api/x" becomes
        // "/api/x?caller={{caller}}"; otherwise the URL is printed unchanged.
        if (vcApi.getBoolean("auth_required")) {
            url += "?caller={{caller}}";
        }
        addNormalText(url);
    }

    /**
     * 普通文本
     */
    protected void addNormalText(String text) throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 14, Font.NORMAL);
        addText(text, font, Paragraph.ALIGN_LEFT);
    }

    /**
     * 添加段落
     */
    protected void addText(String text, Font font, int align) throws DocumentException {
        Paragraph p = new Paragraph();
        p.setFont(font);
        p.add(text);
        // The 10 pt gap after each paragraph keeps stacked text blocks and samples visually apart.
        p.setSpacingAfter(10f);
        p.setAlignment(align);
        pdf.add(p);
    }

    /**
     * 输入、输出
     */
    protected void addInputAndOutputTitle(String text) throws DocumentException {
        addNormalText(text);
    }

    /**
     * pdf表格 添加单元格
     */
    protected static void addCell(PdfPTable table, Font font, String text, int align) {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidth(0.25f);
        cell.setPadding(3f);
        // Each cell takes exactly one grid slot, so in a three-column table every three addCell
        // calls complete one row.
        cell.setRowspan(1);
        cell.setColspan(1);
        cell.setHorizontalAlignment(align);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(text);
        cell.setPhrase(phrase);
        table.addCell(cell);
    }

    protected void addErrorSample() throws DocumentException {
        Map<String, Object> errorOutput = new LinkedHashMap<>();
        // Version-dependent fields are set first. The put calls that follow then replace any
        // errorCode or message already present, and "data" is removed so the error sample never
        // shows a data field. The LinkedHashMap keeps insertion order in the printed JSON.
        IscApiUtil.setErrorByVersion(errorOutput, vcApi);
        errorOutput.put("errorCode", "500");
        errorOutput.put("message", ResManager.loadKDString("错误堆栈详情", "AbstractVCDocGenerator_1", "isc-iscb-platform-core"));
        errorOutput.remove("data");
        // fastjson's PrettyFormat indents with tabs, and each tab is replaced by four spaces for
        // the PDF text. WriteMapNullValue keeps keys whose value is null.
        addNormalText(String.format(ResManager.loadKDString("失败样例：", "AbstractVCDocGenerator_8", "isc-iscb-platform-core")) + "\n" + JSON.toJSONString(errorOutput, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
    }

    protected void addInputSample() throws DocumentException {
        Map<String, Object> input = new LinkedHashMap<>();
        // The sample input comes from the API's "value" field. Because of WriteMapNullValue, an
        // empty field still prints as "value": null rather than disappearing.
        input.put("value", vcApi.get("value"));
        String inputJson = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText(String.format(ResManager.loadKDString("输入样例：", "AbstractVCDocGenerator_10", "isc-iscb-platform-core")) + "\n" + inputJson.replaceAll("\t", "    "));
    }

    protected void addOutputSample() throws DocumentException {
        Map<String, Object> output = new LinkedHashMap<>();
        // "data" is inserted first so it prints before any fields added by setOutputByVersion,
        // with 1 as the sample result.
        output.put("data", 1);
        IscApiUtil.setOutputByVersion(output, vcApi);
        String outputJson = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText(String.format(ResManager.loadKDString("输出样例：", "AbstractVCDocGenerator_11", "isc-iscb-platform-core")) + "\n" + outputJson.replaceAll("\t", "    "));
    }
}
