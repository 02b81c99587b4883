/*
 * Helps build PDF API documents. It lazily creates one shared PDF font from a font bundled in a
 * JAR, hands out sized and styled fonts built on it, creates uniquely named temporary PDF and XML
 * files under the user's home directory, and builds a fixed table describing the request headers.
 * The font is set up once and then shared through a volatile field, so concurrent callers end up
 * using the same instance.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.kingdee.bos.ctrl.print.io.KDFontMapper;
import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.CellStyle;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.TableStyle;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.FileUtil;

public class DocFileUtil {
	public static final String USER_HOME = System.getProperty("user.home");
	/**
	 * Written only inside the synchronized createBaseFont. Being volatile lets getBaseFont read it
	 * without taking the lock.
	 */
	private static volatile BaseFont baseFont;
	/**
	 * Relative widths of the three header-table columns: the number column takes 4/40 of the
	 * width, and the key and value columns take 18/40 each.
	 */
	private static final float[] TABLE_WIDTHS = { 4, 18, 18 };

	/**
	 * Reads the field once into a local variable, so the null check and the returned value refer
	 * to the same instance. Only the first callers reach the synchronized slow path.
	 */
	public static BaseFont getBaseFont() {
		BaseFont font = baseFont;
		if (font != null)
			return font;
		return createBaseFont();
	}

	public static Font getSpecificFont(float size, int style) {
		return getSpecificFont(size, style, null);
	}

	public static Font getSpecificFont(float size, int style, Color color) {
		return new Font(getBaseFont(), size, style, color);
	}

	/**
	 * Checks the field again while holding the lock, so threads that waited behind the first
	 * creator reuse its font instead of building another one. The field is assigned only after the
	 * conversion succeeds.
	 */
	private synchronized static BaseFont createBaseFont() {
		BaseFont font = baseFont;
		if (font != null)
			return font;
		// 重新制作一个kdfont，来转换为pdfFont
		java.awt.Font kf = KDFont.loadFontFromJAR("宋体", java.awt.Font.PLAIN, 12);
		baseFont = font = new KDFontMapper().awtToPdf(kf);
		return font;
	}

	public static File newTempFile() {
		return newTempFileByType("pdf");
	}

	/**
	 * The file sits in the api_doc folder under user.home and gets a random UUID name with the
	 * given extension, so concurrent exports do not collide. Only the path is reserved here; the
	 * file itself is created when the caller writes to it. An IscBizException is thrown if the
	 * folder cannot be created.
	 */
	private static File newTempFileByType(String type) {
		String parentPath = USER_HOME + File.separator + "api_doc";
		FileUtil.checkFilePath(parentPath);
		File file = new File(parentPath, UUID.randomUUID() + "." + type);
		File dir = file.getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("无法创建临时文件夹：%s", "DocFileUtil_4", "isc-iscb-platform-core"), dir));
		}
		return file;
	}

	public static File newTempXmlFile() {
		return newTempFileByType("xml");
	}

	/**
	 * Builds a three-column table with a bold header row and two fixed rows: the JSON content type
	 * with UTF-8, and the access_token header. The number cells use the centred header style but
	 * the normal content font.
	 */
	public static Element getRequestHeaderTable(float headerFontSize, float contentFontSize) {
		CellStyle cellHeaderStyle = new CellStyle(Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 0.25f, 3.0f, 1, 1);
		CellStyle cellContentStyle = new CellStyle(Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 0.25f, 3.0f, 1, 1);
		CellStyle cellCenterStyle = new CellStyle(Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 0.25f, 3.0f, 1, 1);
		List<PdfPCell> icells = buildCells(new String[] { ResManager.loadKDString("序号", "DocFileUtil_2", "isc-iscb-platform-core"), "key", "value" }, cellHeaderStyle,
				getSpecificFont(headerFontSize, Font.BOLD));
		TableStyle requestStyle = new TableStyle(icells, TABLE_WIDTHS, 100f, 1);
		PdfPTable iTable = requestStyle.buildElement();
		Font tableContentFont = getSpecificFont(contentFontSize, Font.NORMAL);
		addCell(iTable, cellHeaderStyle, "1", tableContentFont);
		addCell(iTable, cellCenterStyle, "Content-Type", tableContentFont);
		addCell(iTable, cellContentStyle, "application/json; charset=UTF-8", tableContentFont);

		addCell(iTable, cellHeaderStyle, "2", tableContentFont);
		addCell(iTable, cellCenterStyle, "access_token", tableContentFont);
		addCell(iTable, cellCenterStyle, ResManager.loadKDString("token的值", "DocFileUtil_3", "isc-iscb-platform-core"), tableContentFont);
		return iTable;
	}

	private static List<PdfPCell> buildCells(String[] texts, CellStyle style, Font font) {
		List<PdfPCell> cells = new ArrayList<>(texts.length);
		for (String text : texts) {
			cells.add(style.buildElement(text, font));
		}
		return cells;
	}

	private static void addCell(PdfPTable table, CellStyle style, String text, Font font) {
		table.addCell(style.buildElement(text, font));
	}
}
