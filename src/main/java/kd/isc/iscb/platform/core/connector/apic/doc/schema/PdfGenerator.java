package kd.isc.iscb.platform.core.connector.apic.doc.schema;

/**
 * 把一个 API 的说明写入已打开的 PDF 文档
 */
public interface PdfGenerator {

    /**
     * Appends this API's section to a document that is already open.
     */
    void generatePdf();
}
