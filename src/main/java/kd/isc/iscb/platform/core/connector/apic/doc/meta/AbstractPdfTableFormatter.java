/*
 * Base for parameter tables in generated API documents. A subclass supplies an ordered
 * title-to-width map, and createTableWithHeader turns it into a full-width table. The first row of
 * that table holds bold, centred titles that repeat across pages. Subclasses expose the result
 * through getTableWithHeader.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Map;

import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;

/**
 * 集成对象API文档中的参数表格：按表头（标题 -> 列宽比例）建表，表头加粗并在跨页时重复
 */
public abstract class AbstractPdfTableFormatter {

    /**
     * Values and keys are walked in two separate passes, so widths line up with titles only when
     * the map iterates in a stable order.
     */
    protected abstract Map<String, Float> getHeaderInfo();

    public abstract PdfPTable getTableWithHeader();

    protected PdfPTable createTableWithHeader() {
        Map<String, Float> header = getHeaderInfo();
        float[] widths = new float[header.size()];
        int i = 0;
        for (Float w : header.values()) {
            // Unboxing here means a null width in the map throws NullPointerException.
            widths[i++] = w;
        }
        PdfPTable table = new PdfPTable(widths.length);
        try {
            table.setWidths(widths);
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
        table.setWidthPercentage(100f);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        for (String title : header.keySet()) {
            PdfPCell cell = new PdfPCell(new Phrase(title, font));
            cell.setBorderWidth(0.25f);
            cell.setPadding(3f);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
        }
        table.setHeaderRows(1);
        return table;
    }
}
