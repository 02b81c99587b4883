package kd.isc.iscb.platform.core.connector.apic.doc.external;

import kd.isc.iscb.platform.core.apic.IscApiMeta;

/**
 * API 文档（PDF）的构造器
 */
public interface DocBuilder {

    /** 新建并打开一个临时 PDF 文件 */
    Pdf preparePdf();

    /** 写入 API 的文档内容，返回 PDF 文件路径 */
    String addContent(IscApiMeta apiMeta, Pdf pdf);
}
