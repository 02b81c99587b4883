/*
 * Writes the PDF documentation for an ordinary API: a title, basic facts, the request URL and
 * header table, tables of input and output fields, and JSON samples of the input and the response.
 * getInstance builds a new builder each time, and its constructor prepares the header rows and
 * column widths of both field tables. addContent loads the name and description by API id and
 * type, then adds the sections in a fixed order to an already open Pdf and returns its path. Each
 * field table walks nested schemas depth first, numbering rows continuously and indenting child
 * names with tree markers.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.CellStyle;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.ParagraphStyle;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.TableStyle;
import kd.isc.iscb.util.dt.D;

/**
 * 普通API的文档构造器
 *
 */
public class CommonApiDocBuilder extends AbstractDocBuilder {

	private ParagraphStyle titleStyle = new ParagraphStyle(10F, Element.ALIGN_CENTER);
	private ParagraphStyle basicStyle = new ParagraphStyle(16F, Element.ALIGN_LEFT);
	/**
	 * The three cell styles differ only in horizontal alignment. The header style is also used for
	 * the row-number column of data rows.
	 */
	private CellStyle cellHeaderStyle = new CellStyle(Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 0.25F, 3F, 1, 1);
	private CellStyle cellContentStyle = new CellStyle(Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 0.25F, 3F, 1, 1);
	private CellStyle cellCenterStyle = new CellStyle(Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 0.25F, 3F, 1, 1);
	/**
	 * Both table styles are built once in the constructor and reused for each document this
	 * builder writes.
	 */
	private TableStyle inputStyle;
	private TableStyle outputStyle;

	public static CommonApiDocBuilder getInstance() {
		return new CommonApiDocBuilder();
	}

	/**
	 * The first header is empty because that column holds row numbers. The input table has seven
	 * columns and the output table five. Each array of widths must match its header count, and
	 * each row added by createInputTable or createOutPutTable must fill exactly that many cells.
	 */
	private CommonApiDocBuilder() {
		List<PdfPCell> icells = buildCells(new String[] { "", ResManager.loadKDString("字段名", "CommonApiDocBuilder_0", "isc-iscb-platform-core"),
				ResManager.loadKDString("数据类型", "CommonApiDocBuilder_1", "isc-iscb-platform-core"),
				ResManager.loadKDString("数组", "CommonApiDocBuilder_2", "isc-iscb-platform-core"),
				ResManager.loadKDString("必填", "CommonApiDocBuilder_3", "isc-iscb-platform-core"),
				ResManager.loadKDString("字段描述", "CommonApiDocBuilder_4", "isc-iscb-platform-core"),
				ResManager.loadKDString("默认值", "CommonApiDocBuilder_5", "isc-iscb-platform-core") }, cellHeaderStyle, DocFileUtil.getSpecificFont(11F, Font.BOLD));
		float[] iwidths = { 2F, 14F, 8F, 5F, 5F, 18F, 8F };
		inputStyle = new TableStyle(icells, iwidths, 100F, 1);
		
		List<PdfPCell> ocells = buildCells(new String[] { "", ResManager.loadKDString("字段名", "CommonApiDocBuilder_0", "isc-iscb-platform-core"),
				ResManager.loadKDString("数据类型", "CommonApiDocBuilder_1", "isc-iscb-platform-core"),
				ResManager.loadKDString("数组", "CommonApiDocBuilder_2", "isc-iscb-platform-core"),
				ResManager.loadKDString("字段描述", "CommonApiDocBuilder_4", "isc-iscb-platform-core")}, cellHeaderStyle, DocFileUtil.getSpecificFont(11F, Font.BOLD));
		float[] owidths = { 2F, 14F, 5F, 5F, 18F };
		outputStyle = new TableStyle(ocells, owidths, 100F, 1);
	}

	@Override
	public String addContent(IscApiMeta apiMeta, Pdf pdf) {
		try {
			return innerAddContent(pdf, apiMeta);
		} catch (DocumentException e) {
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		}
	}

	private String innerAddContent(Pdf pdf, IscApiMeta apiMeta) throws DocumentException {
		// Only the name, description and not_publish properties are loaded. The API id is turned
		// into a Long key for the lookup.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(apiMeta.getId()), apiMeta.getType(), "name,description,not_publish");
		Document doc = pdf.getPdf();
		doc.add(titleStyle.buildElement(D.s(obj.get("name")), DocFileUtil.getSpecificFont(18F, Font.NORMAL)));

		addBasicMessage(doc, apiMeta, obj);
		doc.add(basicStyle.buildElement(ResManager.loadKDString("输入：", "CommonApiDocBuilder_6", "isc-iscb-platform-core"), DocFileUtil.getSpecificFont(14F, Font.NORMAL)));

		// Both tables start at depth 0 with an empty prefix and row number 1, so top-level names
		// get no tree marker.
		PdfPTable iTable = inputStyle.buildElement();
		createInputTable(apiMeta.getInputs(), iTable, "", 0, 1);
		doc.add(iTable);

		doc.add(basicStyle.buildElement(ResManager.loadKDString("输出：", "CommonApiDocBuilder_7", "isc-iscb-platform-core"), DocFileUtil.getSpecificFont(14F, Font.NORMAL)));
		PdfPTable oTable = outputStyle.buildElement();
		createOutPutTable(apiMeta.getOutputs(), oTable, "", 0, 1);
		doc.add(oTable);

		addNormalText(doc, ResManager.loadKDString("输入样例：", "CommonApiDocBuilder_8", "isc-iscb-platform-core"));
		String iJsonStr = getInputParamSimpleString(apiMeta.getInputs());
		addNormalText(doc, iJsonStr);

		addNormalText(doc, ResManager.loadKDString("输出样例：", "CommonApiDocBuilder_9", "isc-iscb-platform-core"));
		// The output sample needs the API's DynamicObject because the shape of the response
		// envelope depends on the API version.
		String oJsonStr = getOutputParamSimpleString(apiMeta.getDynamicObject(), apiMeta.getOutputs());
		addNormalText(doc, oJsonStr);
		return pdf.getPath();
	}

	private void addBasicMessage(Document doc, IscApiMeta apiMeta, DynamicObject obj) throws DocumentException {
		addNormalText(doc, String.format(ResManager.loadKDString("编码：%s", "CommonApiDocBuilder_18", "isc-iscb-platform-core"), apiMeta.getNumber()));
		addNormalText(doc, String.format(ResManager.loadKDString("需要授权：%s", "CommonApiDocBuilder_19", "isc-iscb-platform-core"), converBool(apiMeta.isAuthRequired())));
		addNormalText(doc, String.format(ResManager.loadKDString("记录日志：%s", "CommonApiDocBuilder_20", "isc-iscb-platform-core"), converBool(apiMeta.isRecordLog())));
		addNormalText(doc, String.format(ResManager.loadKDString("备注：%s", "CommonApiDocBuilder_21", "isc-iscb-platform-core"), obj.get("description") == null ? "" : D.s(obj.get("description"))));
		// The path segment is the classify prefix for the API type joined directly to the API
		// number.
		String openApiNumber = ApiClassify.getPrefix(apiMeta.getType()) + apiMeta.getNumber();
		String url;
		// Version-2 APIs are documented under the versioned route path, and all others under the
		// app path.
		if (ApiUtil.isVersion2Api(apiMeta.getDynamicObject())) {
			url = "URL:/kapi/v2/iscb/route/" + openApiNumber;
		} else {
			url = "URL:/kapi/app/iscb/" + openApiNumber;
		}
		// Only APIs that require authorization show the caller query parameter. The double-brace
		// placeholder is printed literally for the reader to fill in.
		if (apiMeta.isAuthRequired()) {
			url = url + "?caller={{caller}}";
		}
		addNormalText(doc, url);
		addNormalText(doc, ResManager.loadKDString("调用方法：POST", "CommonApiDocBuilder_14", "isc-iscb-platform-core"));
		addNormalText(doc, ResManager.loadKDString("请求头部：", "CommonApiDocBuilder_15", "isc-iscb-platform-core"));
		Element table = DocFileUtil.getRequestHeaderTable(11.0f, 11.0f);
		doc.add(table);
		addNormalText(doc, "获取token详见：https://dev.example/index/docsNew/6668c5c0-b547-4f55-8f74-cc6ea2f5c65c");
	}
	
    /**
     * Turns a flag into the localized yes or no label used in the basic facts and in the array and
     * required columns.
     */
    private String converBool(boolean bool) {
        return bool ? ResManager.loadKDString("是", "CommonApiDocBuilder_16", "isc-iscb-platform-core") : ResManager.loadKDString("否", "CommonApiDocBuilder_17", "isc-iscb-platform-core");
    }

	private void addNormalText(Document doc, String text) throws DocumentException {
		doc.add(basicStyle.buildElement(text, DocFileUtil.getSpecificFont(14F, Font.NORMAL)));
	}

	public String getInputParamSimpleString(IscApiParam paramMeta) {
		Map<String, Object> map = parseParam(paramMeta);
		// PrettyFormat indents with tab characters, which are then replaced by four spaces each.
		// WriteMapNullValue keeps keys whose sample value is null, such as fields of an
		// unrecognised type, instead of dropping them.
		return JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
	}
	
	public String getOutputParamSimpleString(DynamicObject apiMeta, IscApiParam param) {
		Map<String, Object> map = new LinkedHashMap<>();
		// The field samples sit under "data" and come first because the map keeps insertion order.
		map.put("data", parseParam(param));
		// Version-2 responses use status with null errorCode and message. These nulls still print
		// because of WriteMapNullValue. Other APIs use success with errorCode "success".
		if (ApiUtil.isVersion2Api(apiMeta)) {
			map.put("status", Boolean.TRUE);
			map.put("errorCode", null);
			map.put("message", null);
		} else {
			map.put("success", Boolean.TRUE);
			map.put("errorCode", "success");
		}
		return JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
	}
	
	/**
	 * 构造输入表格，与构造输出表格的格式稍有不同
	 */
	private int createInputTable(IscApiParam paramMeta, PdfPTable table, String preFix, int deep, int index) {
		List<IscApiParam.Field> fields = paramMeta.getFields();
		Font tableContentFont = DocFileUtil.getSpecificFont(11F, Font.NORMAL);
		for (int i = 0; i < fields.size(); i++) {
			IscApiParam.Field field = fields.get(i);
			// The row number is post-incremented, and the updated counter is returned so that
			// numbering carries on across nested levels. For top-level fields A (with children x
			// and y) and B, the rows are A=1, x=2, y=3, B=4.
			addCell(table, cellHeaderStyle, D.s(index++), tableContentFont);
			// The index i here is the field's position among its siblings, which getTabChar uses
			// to pick the marker. It is not the row number.
			addCell(table, cellContentStyle, preFix + getTabChar(deep, i, fields.size()) + field.getName(), tableContentFont);
			addCell(table, cellCenterStyle, translateType(field.getDataType()), tableContentFont);
			addCell(table, cellCenterStyle, converBool(field.isArray()), tableContentFont);
            addCell(table, cellCenterStyle, converBool(field.isRequired()), tableContentFont);
			addCell(table, cellContentStyle, field.getTitle(), tableContentFont);
            addCell(table, cellContentStyle, D.s(field.getDefaultValue()), tableContentFont);
			if (field.getSchema() != null) {
				// Each level adds four spaces of prefix. The recursive call's returned counter is
				// kept so that the next sibling continues from it.
				index = createInputTable(field.getSchema(), table, preFix + "    ", deep + 1, index);
			}
		}
		return index;
	}
	
	/**
	 * 构造输出到表格
	 */
	private int createOutPutTable(IscApiParam paramMeta, PdfPTable table, String preFix, int deep, int index) {
		List<IscApiParam.Field> fields = paramMeta.getFields();
		Font tableContentFont = DocFileUtil.getSpecificFont(11F, Font.NORMAL);
		for (int i = 0; i < fields.size(); i++) {
			IscApiParam.Field field = fields.get(i);
			// Same as the input rows but without the required and default-value columns, which
			// keeps each row at the five columns of outputStyle.
			addCell(table, cellHeaderStyle, D.s(index++), tableContentFont);
			addCell(table, cellContentStyle, preFix + getTabChar(deep, i, fields.size()) + field.getName(), tableContentFont);
			addCell(table, cellCenterStyle, translateType(field.getDataType()), tableContentFont);
			addCell(table, cellCenterStyle, converBool(field.isArray()), tableContentFont);
			addCell(table, cellContentStyle, field.getTitle(), tableContentFont);
			if (field.getSchema() != null) {
				index = createOutPutTable(field.getSchema(), table, preFix + "    ", deep + 1, index);
			}
		}
		return index;
	}

	/**
	 * Top-level fields get no marker. Any sibling before the last gets "├ " and the last one gets
	 * "└ "; for three siblings, positions 0 and 1 get "├ " and position 2 gets "└ ".
	 */
	private String getTabChar(int deep, int index, int len) {
		if (deep == 0) {
			return "";
		}
		if (index < len - 1) {
			return "├ ";
		}
		return "└ ";
	}
	
	/**
	 * PdfPTable starts a new row once the number of cells added equals its column count, so the
	 * cells of each row are written in column order.
	 */
	private void addCell(PdfPTable table, CellStyle style, String text, Font font) {
		table.addCell(style.buildElement(text, font));
	}
}
