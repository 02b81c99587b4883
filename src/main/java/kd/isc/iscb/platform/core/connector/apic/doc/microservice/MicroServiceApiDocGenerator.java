/*
 * Writes a PDF description of one microservice record into a Document the caller supplies.
 * generatePdf appends, in order, a centered title, the call URL, the method, a request-header
 * table, the service details, and then the input and output tables when those collections have
 * entries. Because iText appends content in call order, the page layout is fixed by the order of
 * calls in generatePdf and addBasic. Every helper shares the pdf field, and any DocumentException
 * is rethrown wrapped as ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.microservice;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;

public class MicroServiceApiDocGenerator implements PdfGenerator{
	
	/**
	 * iText treats these as relative widths for the four columns that createHeader builds. The
	 * total is 157, so the sequence column gets about 12/157, or 7.6%, of the page width. The
	 * array length must stay 4, or setWidths throws DocumentException.
	 */
	private static final float[] TABLEWIDTH = { 12f, 50f, 50f, 45f };
	
	private final DynamicObject microService;
	private final ApiInfo apiInfo;
	/**
	 * iText only accepts content into an open Document, so the caller must open it before
	 * generatePdf runs.
	 */
	protected Document pdf;

	public MicroServiceApiDocGenerator(Document pdf, DynamicObject microService, ApiInfo apiInfo) {
		super();
		this.pdf = pdf;
		this.microService = microService;
		this.apiInfo = apiInfo;
	}

	/**
	 * The order here sets the page order: basics first, then inputs, then outputs.
	 */
	@Override
	public void generatePdf() {
		try {
			addBasic();
			addInput();
			addOutput();
		} catch (DocumentException e) {
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		}
	}

	/**
	 * If the record has no output entries, both the heading and the table are skipped, so no empty
	 * table appears.
	 */
	private void addOutput() throws DocumentException {
		DynamicObjectCollection dynamicObjects = this.microService.getDynamicObjectCollection("outputs");
		if(dynamicObjects.isEmpty())
			return;
		this.addInputAndOutputTitle(ResManager.loadKDString("输出:", "MicroServiceApiDocGenerator_0", "isc-iscb-platform-core", new Object[0]));
		
		PdfPTable table = getOutputPdfPTable(dynamicObjects);
		pdf.add(table);
		
	}

	private PdfPTable getOutputPdfPTable(DynamicObjectCollection dynamicObjects) throws DocumentException {
		PdfPTable table = createHeader();
		Font font = DocFileUtil.getSpecificFont(12f, Font.NORMAL);
		int index = 0;
		// The running row number is passed in and returned on each call, so rows are numbered 1,
		// 2, 3 and so on in collection order.
		for (DynamicObject entry : dynamicObjects) {
			index = setOutputTable(table, index, font, entry);
		}
		return table;
	}

	private void addInputAndOutputTitle(String text) throws DocumentException { 
		this.addNormalText(text);
	}

	private void addNormalText(String text) throws DocumentException {   
		BaseFont baseFont = DocFileUtil.getBaseFont();
		Font font = new Font(baseFont, 14f, Font.NORMAL);
		this.addText(text,font,Element.ALIGN_LEFT);
	}

	/**
	 * Mirrors addOutput but builds its table inline. Empty inputs produce neither the heading nor
	 * the table.
	 */
	private void addInput() throws DocumentException {
		DynamicObjectCollection dynamicObjects = this.microService.getDynamicObjectCollection("inputs");
		if(dynamicObjects.isEmpty())
			return;
		this.addInputAndOutputTitle(ResManager.loadKDString("输入：", "MicroServiceApiDocGenerator_1", "isc-iscb-platform-core", new Object[0]));
		 
		PdfPTable table = createHeader();
		int index = 0;
		Font font = DocFileUtil.getSpecificFont(12f, Font.NORMAL);
		for(DynamicObject entry : dynamicObjects) {
			index = setInputTable(table, index, font, entry);
		}
		pdf.add(table);
	}

	/**
	 * Adds exactly four cells, matching the four columns from createHeader, so each entry fills
	 * one row. The stored type code is shown through ApiToXmlUtil.translateType. For example, with
	 * index 0 the row is numbered "1" and the method returns 1.
	 */
	private int setInputTable(PdfPTable table, int index, Font font, DynamicObject item) {
		index++;
		this.addCell(table, font, String.valueOf(index),Element.ALIGN_CENTER);
		this.addCell(table, font, D.s(item.get("input_field")),Element.ALIGN_LEFT);
		this.addCell(table, font, ApiToXmlUtil.translateType(D.s(item.get("input_data_type"))),Element.ALIGN_LEFT); 
		this.addCell(table, font, D.s(item.get("input_description")),Element.ALIGN_LEFT);
		return index;
	}
	
	/**
	 * Uses the output_ keys but otherwise follows setInputTable. Adding any number of cells other
	 * than four per call would shift every later row.
	 */
	private int setOutputTable(PdfPTable table, int index, Font font, DynamicObject item) {
		index++;
		this.addCell(table, font, String.valueOf(index),Element.ALIGN_CENTER);
		this.addCell(table, font, D.s(item.get("output_field")),Element.ALIGN_LEFT);
		this.addCell(table, font, ApiToXmlUtil.translateType(D.s(item.get("output_data_type"))),Element.ALIGN_LEFT); 
		this.addCell(table, font, D.s(item.get("output_description")),Element.ALIGN_LEFT);
		
		return index;
	}
	
	/**
	 * Builds a new four-column table with its bold header row. setHeaderRows(1) tells iText to
	 * repeat that row at the top of each page when the table spans pages.
	 */
	private PdfPTable createHeader() throws DocumentException {
		PdfPTable table  = new PdfPTable(4);
		table.setWidths(TABLEWIDTH);
		table.setWidthPercentage(100);
		Font font = DocFileUtil.getSpecificFont(12f, Font.BOLD); 
			addCell(table, font, ResManager.loadKDString("序号", "MicroServiceApiDocGenerator_2", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
			addCell(table, font, ResManager.loadKDString("字段", "MicroServiceApiDocGenerator_3", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
			addCell(table, font, ResManager.loadKDString("数据类型", "MicroServiceApiDocGenerator_4", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
			addCell(table, font, ResManager.loadKDString("描述", "MicroServiceApiDocGenerator_5", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);  
			table.setHeaderRows(1);
		return table;
	}

	/**
	 * Creates one bordered, padded, vertically centered cell holding the text in the given font.
	 * PdfPTable starts a new row after every fourth cell added.
	 */
	private void addCell(PdfPTable table, Font font, String text, int align) {
		PdfPCell cell = new PdfPCell();
		cell.setBorderWidth(0.25f);
		cell.setPadding(3f);
		cell.setRowspan(1);
		cell.setColspan(1);
		cell.setHorizontalAlignment(align);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);// 垂直居中
		
		Phrase phrase = new Phrase();
		phrase.setFont(font); 
		phrase.add(text);
 
		cell.setPhrase(phrase);
		table.addCell(cell);
	}

	/**
	 * Writes the fixed descriptive block in this order before any parameter tables.
	 */
	private void addBasic() throws DocumentException {
		this.addTitle();
		this.addurl();
		this.addMethod();
		this.addContentType();
		this.addInfo();
	}

	/**
	 * When auth_required is true, a literal caller placeholder query string is appended to the URL
	 * from apiInfo.getNewUrl. Otherwise the URL is printed unchanged.
	 */
	private void addurl() throws DocumentException { 
		String url = String.format(ResManager.loadKDString("API调用:%s", "MicroServiceApiDocGenerator_22", "isc-iscb-platform-core", new Object[0]), apiInfo.getNewUrl(microService)); 
		if(this.microService.getBoolean("auth_required")) {
			url+="?caller={{caller}}";
		}
		this.addNormalText(url);
	}

	private void addMethod() throws DocumentException {   
		this.addNormalText( apiInfo.getMethod());
	}

	/**
	 * Writes the heading, then the shared request-header table from DocFileUtil, then a fixed line
	 * pointing readers to the token guide.
	 */
	private void addContentType() throws DocumentException {    
		this.addNormalText(ResManager.loadKDString("请求头部：", "MicroServiceApiDocGenerator_7", "isc-iscb-platform-core", new Object[0]));
		Element table = DocFileUtil.getRequestHeaderTable(12f, 12f);
		pdf.add(table);
		this.addNormalText("获取token详见：https://dev.example/index/docsNew/token-guide");
	}
	
	/**
	 * Maps the three known service-type codes to localized labels and returns any other value
	 * unchanged. A null type makes the string switch throw NullPointerException.
	 */
	private String getServiceType(String type) {
		switch(type) {
		case "bos": return ResManager.loadKDString("平台", "MicroServiceApiDocGenerator_8", "isc-iscb-platform-core", new Object[0]);
		case "biz": return ResManager.loadKDString("业务", "MicroServiceApiDocGenerator_9", "isc-iscb-platform-core", new Object[0]);
		case "isv": return ResManager.loadKDString("二开", "MicroServiceApiDocGenerator_10", "isc-iscb-platform-core", new Object[0]);
		default: return type;
		}
	}
	 

	/**
	 * The six detail lines are always written. With %s, a missing field prints as "null". The
	 * version block is skipped when D.x reports not_publish set. Otherwise, version "2" adds the
	 * 2.0 line plus namespace and parameter names, and any other version, including null, adds
	 * only the 1.0 line.
	 */
	private void addInfo() throws DocumentException {  
		this.addNormalText(String.format(ResManager.loadKDString("微服务类型：%s", "MicroServiceApiDocGenerator_23", "isc-iscb-platform-core", new Object[0]),getServiceType(this.microService.getString("service_type"))));
		this.addNormalText(String.format(ResManager.loadKDString("云ID或工厂类前缀（cloudId）：%s", "MicroServiceApiDocGenerator_24", "isc-iscb-platform-core", new Object[0]),this.microService.get("cloudid")));
		this.addNormalText(String.format(ResManager.loadKDString("应用ID（appId）：%s", "MicroServiceApiDocGenerator_25", "isc-iscb-platform-core", new Object[0]),this.microService.get("appid")));
		this.addNormalText(String.format(ResManager.loadKDString("服务名称（serviceName）：%s", "MicroServiceApiDocGenerator_26", "isc-iscb-platform-core", new Object[0]),this.microService.get("service_name")));
		this.addNormalText(String.format(ResManager.loadKDString("方法名（method）：%s", "MicroServiceApiDocGenerator_27", "isc-iscb-platform-core", new Object[0]),this.microService.get("method")));
		this.addNormalText(String.format(ResManager.loadKDString("服务描述：%s", "MicroServiceApiDocGenerator_28", "isc-iscb-platform-core", new Object[0]),this.microService.get("remark")));
		String version = this.microService.getString("openapi_version");
		if (! D.x(this.microService.get("not_publish"))) {
			if ("2".equals(version)) {
				this.addNormalText(ResManager.loadKDString("开放平台版本：2.0", "MicroServiceApiDocGenerator_17", "isc-iscb-platform-core", new Object[0]));
				this.addNormalText(String.format(ResManager.loadKDString("命名空间：%s", "MicroServiceApiDocGenerator_29", "isc-iscb-platform-core", new Object[0]),this.microService.get("namespace")));
				this.addNormalText(String.format(ResManager.loadKDString("输入参数名：%s", "MicroServiceApiDocGenerator_30", "isc-iscb-platform-core", new Object[0]),this.microService.get("wsinputparam")));
				this.addNormalText(String.format(ResManager.loadKDString("输出参数名：%s", "MicroServiceApiDocGenerator_31", "isc-iscb-platform-core", new Object[0]),this.microService.get("wsoutputparam")));
			} else {
				this.addNormalText(ResManager.loadKDString("开放平台版本：1.0", "MicroServiceApiDocGenerator_21", "isc-iscb-platform-core", new Object[0]));
			}
		}
	}
	

	private void addTitle() throws DocumentException {   
		BaseFont baseFont = DocFileUtil.getBaseFont();
		Font font = new Font(baseFont, 16f, Font.NORMAL);
		this.addText(microService.getString("name"),font,Element.ALIGN_CENTER);
	}

	/**
	 * Each text block is written as its own paragraph with 10pt of space after it, which separates
	 * the lines visually.
	 */
	private void addText(String title,Font font,int align) throws DocumentException {    
		
		Paragraph p = new Paragraph();
		p.setFont(font);
		p.add(title);
		p.setSpacingAfter(10f);
		p.setAlignment(align);
		pdf.add(p);
	}
	
}
