/*
 * Builds PDF paragraphs that share one spacing-after and alignment, so a single style object
 * formats many paragraphs alike.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;

/**
 * PDF 段落的样式：段后间距、对齐方式
 */
public class ParagraphStyle {

    private final float spacingAfter;
    private final int alignment;

    public ParagraphStyle(float spacingAfter, int alignment) {
        this.spacingAfter = spacingAfter;
        this.alignment = alignment;
    }

    public Paragraph buildElement(String text, Font font) {
        // Null text yields an empty paragraph that still carries the font.
        Paragraph p = new Paragraph(text == null ? "" : text, font);
        p.setSpacingAfter(spacingAfter);
        p.setAlignment(alignment);
        return p;
    }
}
