/*
 * Creates PDF tables from a stored header template. The width array fixes the column count, each
 * template header cell is copied into the new table, and the header rows are marked to repeat on
 * every page. One style object can therefore build any number of independent tables.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.List;

import kd.isc.iscb.platform.core.apic.ApicError;

/**
 * PDF 表格的样式：表头单元格、列宽比例、宽度百分比、表头行数（跨页时重复）
 */
public class TableStyle {

    private final List<PdfPCell> headerCells;
    private final float[] widths;
    private final float widthPercentage;
    private final int headerRows;

    public TableStyle(List<PdfPCell> headerCells, float[] widths, float widthPercentage, int headerRows) {
        this.headerCells = headerCells;
        this.widths = widths;
        this.widthPercentage = widthPercentage;
        this.headerRows = headerRows;
    }

    /** 新建带表头的表格 */
    public PdfPTable buildElement() {
        PdfPTable table = new PdfPTable(widths.length);
        try {
            table.setWidths(widths);
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
        table.setWidthPercentage(widthPercentage);
        for (PdfPCell cell : headerCells) {
            // Copying each cell means no two tables built from this style share a header cell
            // instance.
            table.addCell(new PdfPCell(cell));
        }
        table.setHeaderRows(headerRows);
        return table;
    }
}
