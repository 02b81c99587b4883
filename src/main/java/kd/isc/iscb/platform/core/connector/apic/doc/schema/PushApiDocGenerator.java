/*
 * Builds the PDF document for a push API. generatePdf writes the inherited basic section first,
 * then an input table built from the dc record's mapping_entries keyed by mapping_src_column.
 * After that come a fixed three-row output table and the input, output and error samples. The
 * inherited setTable calls back into setApiStruct, which fills the field-to-structure map through
 * ExportTriggerApiToXml using the inherited srcMeta and dc. Any DocumentException raised while
 * writing is rethrown wrapped as ApicError.PDF_WRITER_ERROR, so callers see a single error type.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportTriggerApiToXml;

public class PushApiDocGenerator extends AbstractDocGenerator {
	public PushApiDocGenerator(Document pdf,
			DynamicObject meta, ApiInfo apiInfo) {
		super(pdf, meta, apiInfo);
	}

	@Override
	public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput,
													List<DynamicObject> supplier) {
		// The map is sized to the number of mapping rows. ExportTriggerApiToXml fills both the map
		// and the supplier list in place, and the returned map is that same instance.
		Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
		ExportTriggerApiToXml.setPushInputApiStruct(puts, apiStruct, supplier, srcMeta, dc);
		return apiStruct;
	}

	/**
	 * The relative widths total 100, so the columns take 8%, 25% and 67% of the full-width table:
	 * sequence, field and description.
	 */
	private static final float[] widths = new float[] { 8, 25, 67 }; // 3列表格，列宽配比

	@Override
	public void generatePdf() {
		try {
			// Each step appends to pdf, so the sections appear in the document in exactly this
			// call order.
			addBasic();
			addInput(dc.getDynamicObjectCollection("mapping_entries"));
			addOutput();
			addSample();
		} catch (DocumentException e) {
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		}
	}

	private void addSample() throws DocumentException {
		addSourceObjectInputSample();
		addTargetExecutionOutputSample();
		addErrorSample();
	}

	private void addInput(DynamicObjectCollection mappings) throws DocumentException {
		setTable(mappings, "mapping_src_column", true);
	}

	private void addOutput() throws DocumentException {
		// 添加说明文字
		addInputAndOutputTitle(ResManager.loadKDString("输出：","PushApiDocGenerator_0","isc-iscb-platform-core", new Object[0]));
		// 添加列表
		PdfPTable table = createHeader(pdf);
		Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
		// The sequence column is counted by hand, so the rows read 1, 2, 3 for id, type and
		// errorMessage; a new row needs its own ++index.
		int index = 0;
		addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
		addCell(table, font, "id",  Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("主键","PushApiDocGenerator_1","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
		addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
		addCell(table, font, "type", Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("操作类型","PushApiDocGenerator_2","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
		addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
		addCell(table, font, "errorMessage", Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("错误信息","PushApiDocGenerator_3","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
		pdf.add(table);
	}

	private PdfPTable createHeader(Document pdf) throws DocumentException {
		// The three columns must match the three header cells and the three cells in each data
		// row, because PdfPTable wraps cells into rows by column count.
		PdfPTable table = new PdfPTable(3);
		table.setWidths(widths);
		table.setWidthPercentage(100);

		Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
		addCell(table, font, ResManager.loadKDString("序号","PushApiDocGenerator_4","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("字段","PushApiDocGenerator_5","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("描述","PushApiDocGenerator_6","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);

		// The first row is marked as a header row, which iText repeats when the table breaks
		// across pages.
		table.setHeaderRows(1);
		return table;
	}
}
