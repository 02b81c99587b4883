/*
 * Pairs an open com.lowagie.text Document with the path of the file it is written to. Instances
 * come only from create.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import com.lowagie.text.Document;

/**
 * 正在生成的 PDF 文档及其文件路径
 */
public class Pdf {

    private final String path;
    private final Document pdf;

    private Pdf(String path, Document pdf) {
        this.path = path;
        this.pdf = pdf;
    }

    public static Pdf create(String path, Document pdf) {
        return new Pdf(path, pdf);
    }

    public String getPath() {
        return path;
    }

    public Document getPdf() {
        return pdf;
    }
}
