/*
 * Builds the PDF for a trigger's execute API. After the basic section it writes an input table of
 * the data-copy schema's param_entries keyed by params_name, then a one-row output table naming
 * the data field as the task ID, then the parameter input, output and error samples. It reuses the
 * base class's loaded records and table helpers, and it overrides addParamInputSample to read
 * parameters from the trigger rather than from the data-copy record. Document errors become
 * ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import java.util.HashMap;
import java.util.LinkedHashMap;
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

public class TriggerExecuteApiDocGenerator extends AbstractTriggerDocGenerator {

	private static final String PARAMS_ENTRYENTITY = "params_entryentity";

	public TriggerExecuteApiDocGenerator(Document pdf, DynamicObject triggerApi, ApiInfo apiInfo) {
		super(pdf, triggerApi, apiInfo);
	}

	@Override
	public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput,
			List<DynamicObject> supplier) {
		// Per-field structures come from ExportTriggerApiToXml.setExecuteInputApiStruct, which
		// fills the map and the supplier in place. Unlike the push variant, it is given no
		// metadata or data-copy record. The map is sized to the parameter count.
		Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
		ExportTriggerApiToXml.setExecuteInputApiStruct(puts, apiStruct, supplier);
		return apiStruct;
	}

	@Override
	public void generatePdf() {
		try {
			// Each step appends to pdf, so the sections appear in exactly this order.
			addBasic();
			addInput();
			addOutput();
			addSample();
		} catch (DocumentException e) {
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		}
	}

	private void addSample() throws DocumentException {
		addParamInputSample();
		addTargetExecutionOutputSample();
		addErrorSample();
	}

	@Override
	protected void addParamInputSample() throws DocumentException {
		// Parameters come from the trigger's params_entryentity, whereas the base version reads
		// param_entries from the data-copy record.
		DynamicObjectCollection params = trigger.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		if (params.isEmpty()) {
			addNormalText(ResManager.loadKDString("输入样例：{","TriggerExecuteApiDocGenerator_8","isc-iscb-platform-core", new Object[0]) + "\n" + ResManager.loadKDString("}","TriggerExecuteApiDocGenerator_9","isc-iscb-platform-core", new Object[0]));
		} else {
			Map<String, Object> map = new LinkedHashMap<>();
			for (DynamicObject item : params) {
				String name = item.getString("params_name");
				// Each name maps to 1 in the sample JSON. A repeated name keeps one key at its
				// first position.
				map.put(name, 1);
			}
			String json = JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
			addNormalText(String.format(ResManager.loadKDString("输入样例：","TriggerExecuteApiDocGenerator_10","isc-iscb-platform-core", new Object[0])) + "\n" + json.replaceAll("\t", "    "));
		}
	}

	private void addInput() throws DocumentException {
		DynamicObjectCollection params = schema.getDynamicObjectCollection("param_entries");
		// Because isInput is true, setTable resolves fields against the source metadata and writes
		// the input caption only when params is non-empty.
		setTable(params, "params_name", true);
	}

	/**
	 * The relative widths total 100: sequence 8%, field 25% and description 67% of the full-width
	 * table.
	 */
	private static final float[] widths = new float[] { 8, 25, 67 }; // 3列表格，列宽配比

	private void addOutput() throws DocumentException {
		// 添加说明文字
		addInputAndOutputTitle(ResManager.loadKDString("输出：","TriggerExecuteApiDocGenerator_2","isc-iscb-platform-core", new Object[0]));
		// 添加列表
		PdfPTable table = createHeader(pdf);
		Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
		int index = 0;
		// There is a single row, numbered 1, whose data field is labelled as the task ID.
		addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
		addCell(table, font, "data", Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("任务ID","TriggerExecuteApiDocGenerator_3","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
		pdf.add(table);
	}

	private PdfPTable createHeader(Document pdf) throws DocumentException {
		// The three columns must match the three header cells and the three cells of the output
		// row, because PdfPTable wraps cells into rows by column count.
		PdfPTable table = new PdfPTable(3);
		table.setWidths(widths);
		table.setWidthPercentage(100);

		Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
		addCell(table, font, ResManager.loadKDString("序号","TriggerExecuteApiDocGenerator_4","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("字段","TriggerExecuteApiDocGenerator_5","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("描述","TriggerExecuteApiDocGenerator_6","isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);

		table.setHeaderRows(1);
		return table;
	}

}
