package com.kingdee.bos.ctrl.swing;

import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身：代替金蝶 BOS 控件库的字体 com.kingdee.bos.ctrl.swing.KDFont。
 * 原件从 jar 里带的字体文件装入中文字体；此处改从系统装的 CJK TrueType 字体装入：
 * 先看设置 ISC_CJK_FONT（字体文件路径，系统属性或环境变量），再依次找 Debian 包
 * fonts-wqy-microhei、fonts-wqy-zenhei、fonts-arphic-uming 的字体文件。
 */
public class KDFont {

    private static final String[] CANDIDATES = {
            "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc",
            "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc",
            "/usr/share/fonts/truetype/arphic/uming.ttc" };

    /** 已装入的字体：字体名 -> 字体文件路径，供 KDFontMapper 找回文件。 */
    private static final Map<String, String> FILES = new ConcurrentHashMap<String, String>();

    public static java.awt.Font loadFontFromJAR(String name, int style, int size) {
        String path = findCjkFontFile();
        if (path == null) {
            throw new IllegalStateException("no CJK TrueType font found for \"" + name
                    + "\": install the Debian package fonts-wqy-microhei or set ISC_CJK_FONT to a .ttf/.ttc file");
        }
        try {
            java.awt.Font base = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(path));
            java.awt.Font font = base.deriveFont(style, (float) size);
            FILES.put(font.getFontName(), path);
            FILES.put(font.getFamily(), path);
            return font;
        } catch (FontFormatException | IOException e) {
            throw new IllegalStateException("cannot load font file " + path, e);
        }
    }

    /** 字体对应的文件路径；不是经本类装入的字体返回 null。 */
    public static String getFontFile(java.awt.Font font) {
        String path = FILES.get(font.getFontName());
        return path != null ? path : FILES.get(font.getFamily());
    }

    public static String findCjkFontFile() {
        String v = System.getProperty("ISC_CJK_FONT");
        if (v == null) {
            v = System.getenv("ISC_CJK_FONT");
        }
        if (v != null && new File(v.trim()).isFile()) {
            return v.trim();
        }
        for (String c : CANDIDATES) {
            if (new File(c).isFile()) {
                return c;
            }
        }
        return null;
    }
}
