/*
 * Writes the PDF document for the API through which an external system pushes data to trigger an
 * operation. generatePdf appends its sections in a fixed order: the inherited basic section, an
 * input table built from the "mapping_entries" rows of dc, a one-row output table, and three JSON
 * samples. Any iText DocumentException is rethrown wrapped as ApicError.PDF_WRITER_ERROR.
 * setApiStruct fills a fresh map through ExportTriggerApiToXml.setPushInputApiStruct, using the
 * inherited srcMeta and dc.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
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
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;

/**
 * 外部系统触发操作对象接口
 */
public class TriggerPushApiDocGenerator extends AbstractTriggerDocGenerator {

    public TriggerPushApiDocGenerator(Document pdf, DynamicObject triggerApi, ApiInfo apiInfo) {
        super(pdf, triggerApi, apiInfo);
    }

    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> mapping_entriesperty_entries) {
        // The map's initial capacity is taken from puts.size(), and the map is filled entirely by
        // the static helper on the next line.
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        ExportTriggerApiToXml.setPushInputApiStruct(puts, apiStruct, mapping_entriesperty_entries, srcMeta, dc);
        return apiStruct;
    }

    /**
     * Relative widths 8:25:67 for the number, field and description columns; with a width
     * percentage of 100, the table spans the full usable page width.
     */
    private static final float[] widths = {8f, 25f, 67f};

    @Override
    public void generatePdf() {
        try {
            addBasic();
            // Sections are added straight to the pdf in call order, so this sequence fixes the
            // layout of the document.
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
        // The same column key is passed both as the column to read and, through
        // ApiToXmlUtil.isInput, as the input flag for setTable.
        setTable(mappings, "mapping_src_column", ApiToXmlUtil.isInput("mapping_src_column"));
    }

    private void addOutput() throws DocumentException {
        addInputAndOutputTitle(ResManager.loadKDString("输出：", "TriggerPushApiDocGenerator_0", "isc-iscb-platform-core"));
        PdfPTable table = createHeader(pdf);

        // Pre-incrementing from 0 numbers the single output row as 1.
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        // Alignment 1 is iText's Element.ALIGN_CENTER, so every cell text is centred.
        addCell(table, font, String.valueOf(++index), 1);
        addCell(table, font, "data", 1);
        addCell(table, font, ResManager.loadKDString("任务ID", "TriggerPushApiDocGenerator_1", "isc-iscb-platform-core"), 1);
        pdf.add(table);
    }

    // 表格头部
    private PdfPTable createHeader(Document pdf) throws DocumentException {
        PdfPTable table = new PdfPTable(3);
        table.setWidths(widths);
        table.setWidthPercentage(100f);

        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, ResManager.loadKDString("序号", "TriggerPushApiDocGenerator_2", "isc-iscb-platform-core"), 1);
        addCell(table, font, ResManager.loadKDString("字段", "TriggerPushApiDocGenerator_3", "isc-iscb-platform-core"), 1);
        addCell(table, font, ResManager.loadKDString("描述", "TriggerPushApiDocGenerator_4", "isc-iscb-platform-core"), 1);
        // Marking the first row as a header makes it repeat at the top if the table breaks across
        // pages.
        table.setHeaderRows(1);
        return table;
    }

}
