/*
 * Stores one set of cell settings so that many PDF table cells can be built alike. Each
 * buildElement call makes a new PdfPCell with the text in the given font and applies every stored
 * setting to it.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;

/**
 * PDF 表格单元格的样式：水平、垂直对齐，边框宽度，内边距，跨列、跨行数
 */
public class CellStyle {

    private final int horizontalAlignment;
    private final int verticalAlignment;
    private final float borderWidth;
    private final float padding;
    private final int colspan;
    private final int rowspan;

    /**
     * The alignment values go straight to PdfPCell, and a colspan and rowspan of 1 mean the cell
     * spans nothing.
     */
    public CellStyle(int horizontalAlignment, int verticalAlignment, float borderWidth, float padding, int colspan,
            int rowspan) {
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.borderWidth = borderWidth;
        this.padding = padding;
        this.colspan = colspan;
        this.rowspan = rowspan;
    }

    public PdfPCell buildElement(String text, Font font) {
        // Null text becomes an empty phrase, so a blank cell is still produced and the table
        // layout is kept.
        PdfPCell cell = new PdfPCell(new Phrase(text == null ? "" : text, font));
        cell.setHorizontalAlignment(horizontalAlignment);
        cell.setVerticalAlignment(verticalAlignment);
        cell.setBorderWidth(borderWidth);
        cell.setPadding(padding);
        cell.setColspan(colspan);
        cell.setRowspan(rowspan);
        return cell;
    }
}
