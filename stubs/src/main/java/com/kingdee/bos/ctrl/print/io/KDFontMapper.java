package com.kingdee.bos.ctrl.print.io;

import java.io.IOException;

import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

/**
 * 替身：代替金蝶 BOS 打印库的字体映射 com.kingdee.bos.ctrl.print.io.KDFontMapper：
 * 把 AWT 字体换成 OpenPDF 的 BaseFont（内嵌、Identity-H 编码，可写中文）。
 * 字体文件取 KDFont 装入时用的文件，否则取系统的 CJK 字体（见 KDFont）。
 */
public class KDFontMapper {

    public BaseFont awtToPdf(java.awt.Font font) {
        String path = KDFont.getFontFile(font);
        if (path == null) {
            path = KDFont.findCjkFontFile();
        }
        if (path == null) {
            throw new IllegalStateException("no CJK TrueType font for " + font
                    + ": install the Debian package fonts-wqy-microhei or set ISC_CJK_FONT");
        }
        String name = path.toLowerCase().endsWith(".ttc") ? path + ",0" : path;
        try {
            return BaseFont.createFont(name, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        } catch (DocumentException | IOException e) {
            throw new IllegalStateException("cannot make a PDF font from " + path, e);
        }
    }
}
